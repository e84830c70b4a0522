/*
 * Checks DemoClock, whose demo time advances from a base time at a set rate. The tests cover
 * changing the rate without losing time already passed, copying another clock's settings, the
 * toString form and keeping equivalence after serialization.
 */
package monterey.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class DemoClockTest {

    @Test
    public void setRateKeepsTheTimeAlreadyPassed() throws InterruptedException {
        DemoClock clock = new DemoClock();
        // At the default rate, the 100 ms sleep must advance demo time by at least 100.
        clock.setTimeUtc(0);
        Thread.sleep(100);
        // Rate 0 keeps the time reached so far and then freezes it.
        clock.setRate(0);
        long frozen = clock.getTimeUtc();
        assertTrue("frozen at "+frozen, frozen >= 100);
        Thread.sleep(50);
        assertEquals(frozen, clock.getTimeUtc());
    }

    @Test
    public void syncedClockIsEquivalentAndShowsItself() {
        DemoClock other = new DemoClock();
        other.setRate(0);
        other.setTimeUtc(5000);
        DemoClock clock = new DemoClock();
        // Before sync, the new clock's time and rate differ from the other's.
        assertFalse(clock.isEquivalentTo(other));
        clock.sync(other);
        assertTrue(clock.isEquivalentTo(other));
        assertEquals(5000, clock.getTimeUtc());
        // toString shows the current time, then the base plus a term times the rate, here 5000 and
        // rate 0.0.
        assertTrue(clock.toString(), clock.toString().matches("DemoClock\\[.* = 5000 = 5000 \\+ \\S+ \\* 0\\.0\\]"));
    }

    @Test
    public void clockReadBackIsEquivalent() throws Exception {
        DemoClock clock = new DemoClock();
        clock.setTimeUtc(123456789);
        // Setting the rate after the time keeps 123456789 as the starting point.
        clock.setRate(3);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(clock);
        out.close();
        DemoClock copy = (DemoClock) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // Equivalence, not equals, is what the copy must satisfy.
        assertTrue(copy.isEquivalentTo(clock));
    }
}
