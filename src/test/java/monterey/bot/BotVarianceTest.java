/*
 * Checks the numbers the variances produce. A sinusoid rises from its low at the offset to its
 * high half a period later. The daily pattern is checked at set hours, shifted by an hour offset,
 * and against its mean over a day. The tests also check the rate and peak a behaviour derives, and
 * how variances print and compare.
 */
package monterey.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BotVarianceTest {

    static final long HOUR = 60*60*1000;
    /** the daily pattern's own mean: with it, applyVariance gives the pattern's values */
    static final double DAILY_MEAN = 4.5334201;

    @Test
    public void behaviourAppliesItsVarianceToItsRate() {
        BotBehaviour behaviour = new BotBehaviour(10, new BotVarianceSinusoidal(0.5, 60000, 0));
        // Rate 10 and amplitude 0.5 give 10*(1+0.5)=15 at 30000, which is half of the 60000
        // period.
        assertEquals(15, behaviour.computeMessagesPerSec(30000), 1e-9);
        // The peak is the sinusoid's high, 15.
        assertEquals(15, behaviour.getPeakRateMsgsPerSec(), 1e-9);
        assertTrue(behaviour.isActive());
        // Rate 0 makes a behaviour inactive.
        assertFalse(new BotBehaviour(0, BotVarianceConstant.INSTANCE).isActive());
    }

    @Test
    public void sinusoidalIsLowestAtStartAndHighestHalfAPeriodOn() {
        BotVariance sin = new BotVarianceSinusoidal(0.5, 60000, 1000);
        // At the offset the value is lowest, 10*(1-0.5)=5. A quarter period on (16000) it is 10,
        // and half a period on (31000) it is 15.
        assertEquals(5, sin.applyVariance(1000, 10), 1e-9);
        assertEquals(10, sin.applyVariance(16000, 10), 1e-9);
        assertEquals(15, sin.applyVariance(31000, 10), 1e-9);
    }

    @Test
    public void dailyFollowsItsPattern() {
        BotVariance daily = new BotVarianceDaily(0);
        // Midnight gives 1, 6:30 gives 1.5 and 10:00 gives 12.
        assertEquals(1, daily.applyVariance(0, DAILY_MEAN), 1e-9);
        assertEquals(1.5, daily.applyVariance(6*HOUR + HOUR/2, DAILY_MEAN), 1e-9);
        assertEquals(12, daily.applyVariance(10*HOUR, DAILY_MEAN), 1e-9);
        // before 1970: 10am on the last day of 1969
        assertEquals(12, daily.applyVariance(-14*HOUR, DAILY_MEAN), 1e-9);
        // an offset of 2 hours brings the 10am peak to 8am
        assertEquals(12, new BotVarianceDaily(2).applyVariance(8*HOUR, DAILY_MEAN), 1e-9);
    }

    @Test
    public void dailyAveragesTheMeanOverADay() {
        BotVariance daily = new BotVarianceDaily(3);
        double sum = 0;
        int samples = 0;
        // One sample a minute, which is 1440 samples a day.
        for (long t = 0; t < BotVariance.MILLIS_IN_DAY; t += 60000) {
            sum += daily.applyVariance(t, 10);
            samples++;
        }
        // Averaged over the day, the result is the mean passed in, within 0.01.
        assertEquals(10, sum/samples, 0.01);
    }

    @Test
    public void variancesShowTheirNameAndCompareByValue() {
        assertEquals("constant", BotVarianceConstant.INSTANCE.toString());
        // Times show as short durations, so 60000 shows as "1m". The offset 61000 shows as "1s",
        // which means it is reduced modulo the period.
        assertEquals("sin(amplitude=0.5, period=1m, offset=1s)", new BotVarianceSinusoidal(0.5, 60000, 61000).toString());
        assertEquals("daily(offset=2.0)", new BotVarianceDaily(2).toString());

        assertEquals(BotVarianceConstant.INSTANCE, new BotVarianceConstant());
        assertEquals(new BotVarianceSinusoidal(0.5, 60000, 0), new BotVarianceSinusoidal(0.5, 60000, 0));
        assertEquals(new BotVarianceSinusoidal(0.5, 60000, 0).hashCode(), new BotVarianceSinusoidal(0.5, 60000, 0).hashCode());
        // An offset that differs by just 1 ms makes the two unequal.
        assertNotEquals(new BotVarianceSinusoidal(0.5, 60000, 0), new BotVarianceSinusoidal(0.5, 60000, 1));
        assertEquals(new BotVarianceDaily(2), new BotVarianceDaily(2));
        assertEquals(new BotVarianceDaily(2).hashCode(), new BotVarianceDaily(2).hashCode());
        assertNotEquals(new BotVarianceDaily(2), new BotVarianceDaily(3));
        assertNotEquals(new BotVarianceDaily(0), BotVarianceConstant.INSTANCE);
    }
}
