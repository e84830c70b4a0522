/*
 * Reads a request rate, a run time in seconds and weighted segment names from the command line,
 * and gives the rate and every segment a constant variance. It then runs a bot for that long whose
 * only request action is to count the target. The counts go into a thread-safe multiset because
 * requests are made while main sleeps, and main reads them only after stopping the bot. It prints
 * the total, then one count per segment.
 */
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.bot.AbstractBot;
import monterey.bot.BotBehaviour;
import monterey.bot.BotVarianceConstant;

/**
 * Runs a bot that counts its requests per segment.
 * Arguments: rate (requests a second), seconds to run, then segment names, each with an optional :weight (default 1);
 * e.g. 20 3 alpha:1 beta:3
 */
public class BotExample {

    static class CountingBot extends AbstractBot {
        final Multiset<ActorRef> counts = ConcurrentHashMultiset.create();

        CountingBot(String botName) {
            super(botName);
        }
        public void makeRequest(ActorRef actorRef, BotBehaviour.BotSegmentBehaviour segmentBehaviour) {
            counts.add(actorRef);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        double rate = Double.parseDouble(args[0]);
        long seconds = Long.parseLong(args[1]);
        BotBehaviour behaviour = new BotBehaviour(rate, BotVarianceConstant.INSTANCE);
        List<ActorRef> segments = new ArrayList<ActorRef>();
        for (int i=2; i<args.length; i++) {
            // The limit of 2 splits only at the first colon: "beta:3" gives ["beta", "3"], and
            // "alpha" gives ["alpha"], so that segment gets weight 1.
            String[] nameAndWeight = args[i].split(":", 2);
            ActorRef segment = new ActorRef(nameAndWeight[0]);
            segments.add(segment);
            behaviour.setSegmentBehaviour(segment, nameAndWeight.length > 1 ? Double.parseDouble(nameAndWeight[1]) : 1, BotVarianceConstant.INSTANCE);
        }

        CountingBot bot = new CountingBot("example-bot");
        bot.setBotBehaviour(behaviour);
        bot.start();
        // Converts seconds to milliseconds, so 3 becomes 3000.
        Thread.sleep(seconds*1000);
        // Stopping before printing keeps the counts from changing while they are read.
        bot.stop(5000);

        // size() counts every request across all segments, so rate 20 for 3 seconds gives about
        // 60.
        System.out.println("requests: "+bot.counts.size());
        for (ActorRef segment : segments) {
            // count works with the parsed refs because ActorRef compares by id.
            System.out.println(segment+": "+bot.counts.count(segment));
        }
    }
}
