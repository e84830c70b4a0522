package monterey.bot;

import com.google.common.base.Objects;

/** custom class that describes a pattern over a day, as follows:
 * <ul>
 * <li> 1.0 to 1.5 from midnight till 6:30am
 * <li> 1.5 to 4 from 6:30am till 8am
 * <li> 4 to 12 from 8am till 10am
 * <li> 12 to 8 from 10am till 12pm
 * <li> 8 to 10.5 from 12pm till 2:30pm
 * <li> 10.5 to 9 from 2:30pm till 4pm
 * <li> 9 to 2 from 4pm till 7pm
 * <li> 2 to 1 from 7pm till midnight
 * </ul>
 * piecewise calculated as cubics, such that transitions between segments are smooth
 * <p>
 * an offset (in hours) shifts the pattern
 * <p>
 * mean rate over a day is 4.5334201 */ 
public class BotVarianceDaily extends BotVariance {
    
    private static final long serialVersionUID = -6187254644295422406L;

    public static double MILLIS_IN_HOUR = 60*60*1000;
    
    private final double offsetHours;
    private static final double MIN = 1;
    private static final double PEAK = 12;
    private static final double MEAN = 4.5334201;
    /**
     * About 2.647: the peak of 12 over the daily mean.
     */
    private static final double RATIO_PEAK_TO_MEAN = PEAK/MEAN;
    
    public final static String NAME = "daily";

    public BotVarianceDaily(double offsetHours) {
        this.offsetHours = offsetHours;
    }
    
    public double applyVariance(long timeUtc, double mean) {
        // Dividing by the daily mean makes the average over a day equal mean; a mean of 10 becomes
        // about 26.5 at the 10am peak and about 2.2 at midnight.
        return computeForTime(timeUtc) * mean / MEAN;
    }
    
    // pieces as described above
    double computeForTime(long timeUtc) {
        // Shifts in whole milliseconds; with offset 2, midnight UTC reads as 2am, so the 10am peak
        // lands at 8am UTC.
        timeUtc += offsetHours*MILLIS_IN_HOUR;
        
        // start at midnight
        double t = timeUtc % MILLIS_IN_DAY;
        while (t < 0) t += MILLIS_IN_DAY;  // neg times (before 1970!!)
        
        if (t < 6.5*MILLIS_IN_HOUR) 
            return flatToSlopeCubic(1.0*t/MILLIS_IN_HOUR, 0,6.5, MIN,1.5, 0);
        if (t < 8*MILLIS_IN_HOUR) 
            return flatToSlopeCubic(1.0*t/MILLIS_IN_HOUR, 6.5,8, 1.5,4, 4);
        // Start and end X are swapped so this piece is flat at its 10am peak of 12 and meets the
        // previous piece at 8am with slope 4.
        if (t < 10*MILLIS_IN_HOUR) 
            return flatToSlopeCubic(1.0*t/MILLIS_IN_HOUR, 10,8, PEAK,4, 4);
        if (t < 12*MILLIS_IN_HOUR) 
            return flatToSlopeCubic(1.0*t/MILLIS_IN_HOUR, 10,12, PEAK,8, -0.5);
        if (t < 14.5*MILLIS_IN_HOUR) 
            return flatToSlopeCubic(1.0*t/MILLIS_IN_HOUR, 14.5,12, 10.5,8, -0.5);
        if (t < 16*MILLIS_IN_HOUR) 
            return flatToSlopeCubic(1.0*t/MILLIS_IN_HOUR, 14.5,16, 10.5,9, -3);
        if (t < 19*MILLIS_IN_HOUR) 
            return flatToSlopeCubic(1.0*t/MILLIS_IN_HOUR, 19,16, 2,9, -3);
        if (t < 24*MILLIS_IN_HOUR) 
            return flatCubic(1.0*t/MILLIS_IN_HOUR, 19,24, 2,     MIN);
        // Unreachable: t is wrapped into [0, one day) above.
        assert false;
        return 1.0;
    }

    /** modelled as a cubic curve, flat at both ends, going from startY to endY */ 
    private double flatCubic(double x, double startX, double endX, double startY, double endY) {
        // rx runs from -1 to 1; 3rx - rx³ + 2 runs from 0 to 4 with zero slope at both ends.
        double rx = (x-startX)/(endX-startX)*2 - 1;
        double y1 = 3*rx - rx*rx*rx + 2;
        y1 = startY + (endY-startY)*(y1/4);
        return y1;
    } 
    
    /** y cubic, x linear, starting flat at startY, ending at endY with given slope endSlope */
    private double flatToSlopeCubic(double x, double startX, double endX, double startY, double endY, double endSlope) {
        // Fits y = startY + a·px² + b·px³ with zero slope at px=0, where b = A-2B and a = 3B-A;
        // when b is near zero it reduces to B·px². E.g. 6:30-8am: B=2.5, A=6, giving 1.5 at start
        // and 4 at end.
        double px = (x-startX)/(endX-startX);
        double A = (endSlope)*(endX-startX);
        double B = (endY-startY);
        // 2B-A is the critical factor; if its 0 there's a straight line
        // and we check for tiny value to avoid NaN/Inf
        double yu;
        if (Math.abs(2*B-A) < 1e-6)
            yu = B*px*px;
        else
            yu = (A-2*B)*px*px*(px-(A-3*B)/(A-2*B));
        return yu + startY;
    }

    public double getMaxVarianceFactor() {
        return RATIO_PEAK_TO_MEAN;
    }
    public String toString() {
        return NAME+"(offset="+offsetHours+")";
    }
    public boolean equals(Object obj) {
        return (obj instanceof BotVarianceDaily &&
                Double.doubleToLongBits(offsetHours) == Double.doubleToLongBits(((BotVarianceDaily) obj).offsetHours));
    }
    public int hashCode() {
        return Objects.hashCode(NAME, Double.doubleToLongBits(offsetHours));
    }
    public long getPeriod() {
        return MILLIS_IN_DAY;
    }
    
}
