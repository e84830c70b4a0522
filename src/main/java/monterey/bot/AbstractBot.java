package monterey.bot;

import com.google.common.annotations.Beta;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.concurrent.CloudsoftThreadFactory;

/**
 * Maintains one thread and fires off requests;
 * configurable to control rate and variance
 */
@Beta
public abstract class AbstractBot {

    private final static Logger LOG = new LoggerFactory().getLogger(AbstractBot.class);

    private static final boolean SINGLE_THREADED = true;
    
    private final String botName;
    private BotBehaviour params; 
    /**
     * Set by setBotBehaviour, cleared when the loop reads the behaviour and checked after a timed
     * wait, so a new behaviour sends the loop back to recompute its rate instead of firing on the
     * old schedule.
     */
    private boolean paramsChanged = true;
    private volatile DemoClock currentClock = new DemoClock();
    Thread traderThread = null;
    private final Object mutex = new Object();
    ExecutorService executor;
    
    public AbstractBot(String botName) {
        this.botName = botName;
    }
    public String getBotName() {
        return botName;
    }
    protected long getCurrentMockClockTime() {
        return currentClock.getTimeUtc();
    }
    
    public void setBotBehaviour(BotBehaviour params) {
        LOG.info("configuring bot behaviour for %s: %s", botName, params);
        this.params = params;
        this.paramsChanged = true;
        // Wakes a loop blocked in mutex.wait so the new behaviour is read at once, not after the
        // current sleep ends.
        synchronized (mutex) {
            mutex.notifyAll();
        }
    }
    public void setClock(DemoClock clock) {
        LOG.info("CLOCK received at %s: %s", botName, clock);
        this.currentClock = clock;
    }
    public synchronized void start() {
        if (traderThread!=null && traderThread.isAlive()) {
            throw new RuntimeException("already trading");
        }
        Runnable runner = new Runnable() {
            public void run() {
                AbstractBot.this.runIterationsUntilInterrupt();
            }
        };
        // Requests run synchronously on the trader thread, so a slow request delays the next one
        // and there is never more than one outstanding.
        executor = MoreExecutors.sameThreadExecutor();
        traderThread = CloudsoftThreadFactory.createThread("AbstractCdmUserBot-Thread-"+this, runner, false);
        traderThread.start();
    }
    /**
     * Can block for up to twice the timeout, once joining the thread and once awaiting the
     * executor. The fields are cleared whatever the result.
     */
    public synchronized boolean stop(long timeout) throws InterruptedException {
        if (traderThread!=null) {
            traderThread.interrupt();
            traderThread.join(timeout);
            executor.shutdown();
            executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            boolean result = !traderThread.isAlive() && executor.isTerminated();
            traderThread = null;
            executor = null;
            return result;
        } else {
            return true;
        }
    }
    
    public void runIterationsUntilInterrupt() {
        try {
            LOG.info("bot starting: "+this);
            while (!Thread.currentThread().isInterrupted()) {
                onIterationBegin();
                BotBehaviour paramsLocal;
                synchronized (mutex) {
                    paramsChanged = false;
                    paramsLocal = params;
                    if (paramsLocal==null || !paramsLocal.isActive()) {
                        // not set, or nothing to do
                        // use wait here so we resume at the intended rate, at least for the normal
                        // case of a constant; affects overall intended rate precision
                        mutex.wait(1000);
                        // Resetting the last firing time while idle stops the bot from bursting to
                        // catch up on the idle period once it becomes active.
                        lastOccurTime = System.currentTimeMillis();
                        continue;
                    }
                    double ordersPerSec = paramsLocal.computeMessagesPerSec(getCurrentMockClockTime());
                    if (ordersPerSec <= 0) {
                        // nothing to do
                        // use wait here so we resume at the intended rate, at least for the normal
                        // case of a constant; affects overall intended rate precision
                        mutex.wait(1000);
                        lastOccurTime = System.currentTimeMillis();
                        continue;
                    }
                    // MAX_VALUE bypasses pacing, so every pass makes a request back to back.
                    if (ordersPerSec == Double.MAX_VALUE) {
                        // fire immediately
                        lastOccurTime = System.currentTimeMillis();
                    } else {
                        // Interval is 1000/rate ms, kept fractional: at 3 per second each step
                        // adds 333.33 ms, so the schedule does not drift from rounding.
                        double nextOccurTime = lastOccurTime + (1000/ordersPerSec);
                        long timeToWait = (long) (nextOccurTime - System.currentTimeMillis());
                        if (timeToWait > 1000) {
                            // if params change while we're sleeping, make sure we wake up regularly to receive that;
                            // above 1s hardly matters anyway
                            mutex.wait(1000);
                            continue;
                        }
                        if (timeToWait > 0) {
                            mutex.wait(timeToWait);
                            if (paramsChanged) {
                                // params changed; go right back to top of compute rate and sleep again
                                continue;
                            }
                        }
                        // timeToWait will be > 0 unless we fell behind - if we did,
                        // run requests continuously to catch up to the next occurrence
                        lastOccurTime = nextOccurTime;
                    }
                }
                // Called outside the synchronized block so setBotBehaviour can take the mutex
                // while a request runs.
                makeRequest(paramsLocal);
            }
            LOG.info("bot ending (normal interrupt): "+this);
        } catch (InterruptedException e) {
            LOG.info("bot ending (normal interrupt): "+this);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            onError(e);
        }
    }
    
    protected void onError(Throwable t) {
        LOG.error(t, "bot ERROR, ending: "+this+" got "+t);
    }
    
    public void makeRequest(BotBehaviour paramsLocal) throws InterruptedException {
        final ActorRef actorRef = paramsLocal.chooseTarget(getCurrentMockClockTime());
        final BotBehaviour.BotSegmentBehaviour segmentBehaviour = paramsLocal.getSegmentBehaviour(actorRef);
        executor.execute(
            new Runnable() {
                public void run() {
                    try {
                        makeRequest(actorRef, segmentBehaviour);
                    } catch (InterruptedException e) {
                        // With the same-thread executor this marks the trader thread itself, so
                        // the loop exits after this request.
                        Thread.currentThread().interrupt();
                    } catch (Throwable e) {
                        LOG.error(e, "Error while bot %s executed request on %s", AbstractBot.this, actorRef);
                    }
                }
            });
    }

    // subclasses make the actual (synchronous) request against the chosen segment
    public abstract void makeRequest(ActorRef actorRef, BotBehaviour.BotSegmentBehaviour segmentBehaviour) throws InterruptedException;

    protected void onIterationBegin() {
    }

    /**
     * Held as a double to keep fractional milliseconds of the interval.
     */
    private double lastOccurTime = System.currentTimeMillis();
    
}
