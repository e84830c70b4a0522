/*
 * Drives a request-counting AbstractBot through starting, stopping, behaviour changes, a demo
 * clock and failing requests. The tests use real sleeps, so request counts are checked against
 * ranges, not exact values. JUnit builds a new test instance per test, so each test gets its own
 * bot, and the @After step stops it so that no trading thread carries on into the next test.
 */
package monterey.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import monterey.actor.ActorRef;

import org.junit.After;
import org.junit.Test;

public class AbstractBotTest {

    static final ActorRef A = new ActorRef("a");
    static final ActorRef B = new ActorRef("b");
    static final ActorRef BAD = new ActorRef("bad");

    /** the caller's part: counts requests per segment, and throws on the segment "bad" */
    static class CountingBot extends AbstractBot {
        final Multiset<ActorRef> counts = ConcurrentHashMultiset.create();
        /**
         * Volatile because onError runs on the bot's thread and the test thread reads it.
         */
        volatile Throwable error;

        CountingBot() {
            super("test-bot");
        }
        public void makeRequest(ActorRef actorRef, BotBehaviour.BotSegmentBehaviour segmentBehaviour) {
            counts.add(actorRef);
            // The throw comes after counting, so failing requests still show up in counts.
            if (actorRef.equals(BAD)) throw new IllegalStateException("request failed");
        }
        protected void onError(Throwable t) {
            error = t;
            // Calling super keeps the base class's error handling, which the no-segments test
            // relies on to end the thread.
            super.onError(t);
        }
    }

    CountingBot bot = new CountingBot();

    @After
    public void stopBot() throws InterruptedException {
        bot.stop(2000);
    }

    /**
     * Gives every segment weight 1 and constant variance. With no segments, only the rate is set.
     */
    static BotBehaviour behaviour(double rate, ActorRef... segments) {
        BotBehaviour result = new BotBehaviour(rate, BotVarianceConstant.INSTANCE);
        for (ActorRef segment : segments) {
            result.setSegmentBehaviour(segment, 1, BotVarianceConstant.INSTANCE);
        }
        return result;
    }

    @Test
    public void runsAtRateOverSegmentsUntilStopped() throws InterruptedException {
        bot.setBotBehaviour(behaviour(20, A, B));
        bot.start();
        // Taken before stopping so the thread can still be checked for being dead afterwards.
        Thread thread = bot.traderThread;
        Thread.sleep(1500);
        assertTrue(bot.stop(2000));
        assertFalse(thread.isAlive());
        int total = bot.counts.size();
        // 20 a second for 1.5 seconds is about 30 requests. The range 10 to 40 allows for start-up
        // and scheduling delays.
        assertTrue("made "+total, total >= 10 && total <= 40);
        assertTrue(bot.counts.count(A) > 0 && bot.counts.count(B) > 0);
        // After a successful stop, another 200 ms must add no requests.
        Thread.sleep(200);
        assertEquals(total, bot.counts.size());
    }

    @Test
    public void idlesWithNoBehaviourOrNoRate() throws InterruptedException {
        // Started with no behaviour, and then a rate of 0. The bot must make no requests but its
        // thread must stay alive, idling rather than ending.
        bot.start();
        Thread.sleep(300);
        bot.setBotBehaviour(behaviour(0, A));
        Thread.sleep(300);
        assertEquals(0, bot.counts.size());
        assertTrue(bot.traderThread.isAlive());
    }

    @Test
    public void maxRateFiresBackToBack() throws InterruptedException {
        // With an unbounded rate the wait between requests is close to zero, so 300 ms gives well
        // over 1000 requests.
        bot.setBotBehaviour(behaviour(Double.MAX_VALUE, A));
        bot.start();
        Thread.sleep(300);
        assertTrue(bot.counts.size() > 1000);
    }

    @Test
    public void startTwiceThrows() {
        bot.start();
        try {
            bot.start();
            fail();
        } catch (RuntimeException e) {
            assertEquals("already trading", e.getMessage());
        }
    }

    @Test
    public void newBehaviourOnRunningBotIsUsedAtOnce() throws InterruptedException {
        bot.setBotBehaviour(behaviour(1, A));
        bot.start();
        Thread.sleep(300);
        // At 1 a second the next request would be about a second off. B can only pass 10 within
        // 200 ms if the running loop picks up the new behaviour at once.
        bot.setBotBehaviour(behaviour(Double.MAX_VALUE, B));
        Thread.sleep(200);
        // at the old rate the loop would still be waiting for its next request
        assertTrue(bot.counts.count(B) > 10);
    }

    @Test
    public void evaluatesVariancesAtTheBotsDemoTime() throws InterruptedException {
        // With amplitude 0.9 and period 60000, the rate is 20*(1-0.9)=2 a second at demo time 0
        // and 20*(1+0.9)=38 at 30000. Clock rate 0 freezes demo time at each value. This gives
        // about 3 requests in the first 1.5 s and about 57 in the second, which passes the check
        // for more than 4 times as many.
        BotBehaviour behaviour = new BotBehaviour(20, new BotVarianceSinusoidal(0.9, 60000, 0));
        behaviour.setSegmentBehaviour(A, 1, BotVarianceConstant.INSTANCE);
        DemoClock clock = new DemoClock();
        clock.setRate(0);
        clock.setTimeUtc(0);
        bot.setClock(clock);
        bot.setBotBehaviour(behaviour);
        bot.start();
        Thread.sleep(1500);
        int atStart = bot.counts.size();
        clock.setTimeUtc(30000);
        Thread.sleep(1500);
        int halfPeriodOn = bot.counts.size() - atStart;
        assertTrue(atStart+" then "+halfPeriodOn, halfPeriodOn > 4*atStart);
    }

    @Test
    public void failingRequestIsLoggedAndBotGoesOn() throws InterruptedException {
        // Copy-on-write because the handler is called from the bot's thread.
        final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() {}
            public void close() {}
        };
        // This java.util.logging logger is the one the bot's Logger writes to, since LoggerFactory
        // names loggers after the class.
        Logger log = Logger.getLogger(AbstractBot.class.getName());
        log.addHandler(handler);
        try {
            bot.setBotBehaviour(behaviour(50, BAD, A));
            bot.start();
            Thread.sleep(500);
            assertTrue(bot.counts.count(BAD) > 1 && bot.counts.count(A) > 1);
        } finally {
            // Loggers are global, so the handler is removed even if the assertion fails.
            log.removeHandler(handler);
        }
        boolean logged = false;
        for (LogRecord record : records) {
            // Looks for a SEVERE record that names the bot via its toString and the failing
            // target, with the thrown exception attached.
            logged |= record.getLevel() == Level.SEVERE && record.getMessage().contains("bot "+bot+" executed request on bad")
                && record.getThrown() instanceof IllegalStateException;
        }
        assertTrue(logged);
        assertTrue(records.get(0).getMessage().startsWith("configuring bot behaviour for test-bot"));
    }

    @Test
    public void noSegmentsEndsBotThroughOnError() throws InterruptedException {
        // There are no segments, so choosing a target throws NoSuchElementException. The test
        // expects that to reach onError and end the trading thread.
        bot.setBotBehaviour(behaviour(10));
        bot.start();
        bot.traderThread.join(2000);
        assertFalse(bot.traderThread.isAlive());
        assertTrue(bot.error instanceof NoSuchElementException);
    }
}
