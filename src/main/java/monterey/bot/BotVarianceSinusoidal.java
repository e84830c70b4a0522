/*
 * Scales a mean by one plus varianceFactor times a sine wave whose cycle lasts periodMillis and
 * whose phase is fixed by startTimeUtc; the factor is both the amplitude and the maximum variance
 * factor.
 */
package monterey.bot;

import com.google.common.base.Objects;

import monterey.util.TimeUtils;

/** custom class that adds sinusoidal variation */ 
public class BotVarianceSinusoidal extends BotVariance {

    private static final long serialVersionUID = -6187254644295422406L;

    public static final String SHORT_NAME = "sin";
    
    final double varianceFactor;
    final long periodMillis;
    final long startTimeUtc;
    
    public BotVarianceSinusoidal(double varianceFactor, long periodMillis, long startTimeUtc) {
        this.varianceFactor = varianceFactor;
        this.periodMillis = periodMillis;
        this.startTimeUtc = startTimeUtc;
    }
    
    public double applyVariance(long timeUtc, double mean) {
        // The -π/2 shift puts the trough at startTimeUtc: there sin is -1, so factor 0.25 and mean
        // 100 give 75, and half a period later sin is 1, giving 125.
        return (mean* (1+ (varianceFactor*
                        Math.sin( (1.0*timeUtc-startTimeUtc) / periodMillis * Math.PI*2 - Math.PI/2) ) ) );
    }

    public double getMaxVarianceFactor() {
        return varianceFactor;
    }
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(SHORT_NAME+"(");
        sb.append("amplitude="+varianceFactor+", ");
        sb.append("period="+TimeUtils.makeTimeString(periodMillis)+", ");
        // The offset shown is startTimeUtc reduced modulo the period, i.e. where in one cycle the
        // trough falls.
        sb.append("offset="+TimeUtils.makeTimeString(startTimeUtc%periodMillis)+")");
        return sb.toString();
    }
    public boolean equals(Object obj) {
        if (!(obj instanceof BotVarianceSinusoidal)) return false;
        BotVarianceSinusoidal other = (BotVarianceSinusoidal)obj;
        return Double.doubleToLongBits(varianceFactor) == Double.doubleToLongBits(other.varianceFactor)
            && Objects.equal(periodMillis, other.periodMillis)
            && Objects.equal(startTimeUtc, other.startTimeUtc);
    }
    public int hashCode() {
        return Objects.hashCode(SHORT_NAME, Double.doubleToLongBits(varianceFactor), periodMillis, startTimeUtc);
    }

    public long getPeriod() {
        return periodMillis;
    }
    
}
