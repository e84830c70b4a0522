package monterey.bot;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Captures logic about how requests fired off vary in time and by segment.
 * <p>
 * Subclasses should override toString(), equals(), and hashCode() if they have config,
 * e.g. so used properly as keys in collections (and to display a nice name).
 * */
public abstract class BotVariance implements Serializable {

    private static final long serialVersionUID = -3613420489068389749L;

    /**
     * 86,400,000 ms. Daily variance wraps times into one day with it and reports it as its period;
     * the constant variance reports 0 as it has no cycle.
     */
    public static final long MILLIS_IN_DAY = TimeUnit.DAYS.toMillis(1);
    
    /** inputs are time and mean, output is adjusted per the schedule etc; interpretation of how mean works
     * is left (intentionally) undefined
     * (e.g. per second for rate, or 99% of samples for latency, or a probability value...) */ 
    public abstract double applyVariance(long timeUtc, double mean);
    
    /** the largest factor by which mean rate will be increased; e.g. if mean is 100 and maxVarianceFactor is 0.25,
     * the maximum result from {@link #applyVariance(long, double)} should be no more than 125, even if random
     * (TODO could change this to be a range, if we ever need negatives e.g.) */
    public abstract double getMaxVarianceFactor();
    /** period in milliseconds if it's a regular, cyclical variance mechanism */
    public abstract long getPeriod();
    
}
