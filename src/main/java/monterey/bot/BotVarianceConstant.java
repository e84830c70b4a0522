/*
 * Returns the mean unchanged at any time, with zero variance factor and zero period; INSTANCE is
 * the shared default used for segments built from a plain collection.
 */
package monterey.bot;

/** most basic variance: mean is returned unchanged, always */ 
public class BotVarianceConstant extends BotVariance {

    private static final long serialVersionUID = 135384034342734734L;

    public static final BotVariance INSTANCE = new BotVarianceConstant();
    public static final String NAME = "constant";
  
    public double applyVariance(long timeUtc, double mean) {
        return mean;
    }

    public double getMaxVarianceFactor() {
        return 0;
    }

    public String toString() {
        return NAME;
    }
    /**
     * Every instance equals every other, matching a hashCode taken from NAME alone.
     */
    public boolean equals(Object obj) {
        return (obj instanceof BotVarianceConstant);
    }
    public int hashCode() {
        return NAME.hashCode();
    }
    
    public long getPeriod() {
        return 0;
    }
    
}
