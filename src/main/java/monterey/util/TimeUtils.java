package monterey.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Helpers for showing times. */
public class TimeUtils {

    private static final long[] UNIT_MILLIS = { TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), 1000, 1 };
    private static final String[] UNIT_NAMES = { "d", "h", "m", "s", "ms" };

    /**
     * A duration a person can read, leaving out the zero parts;
     * e.g. 5400000 gives "1h 30m", 1500 gives "1s 500ms", 0 gives "0ms", -1500 gives "-1s 500ms".
     */
    public static String makeTimeString(long millis) {
        if (millis == 0) return "0ms";
        List<String> parts = new ArrayList<String>();
        long rest = Math.abs(millis);
        for (int i=0; i<UNIT_MILLIS.length; i++) {
            if (rest >= UNIT_MILLIS[i]) parts.add(rest/UNIT_MILLIS[i] + UNIT_NAMES[i]);
            rest %= UNIT_MILLIS[i];
        }
        return (millis < 0 ? "-" : "") + Joiner.on(" ").join(parts);
    }
}
