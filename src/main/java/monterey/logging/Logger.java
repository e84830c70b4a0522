package monterey.logging;

import java.util.logging.Level;

/**
 * Logging facade handing on to java.util.logging; messages take %s placeholders as
 * String.format, and a message with no arguments is logged as it is.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void info(String format, Object... args) {
        delegate.log(Level.INFO, format(format, args));
    }
    public void error(Throwable t, String format, Object... args) {
        delegate.log(Level.SEVERE, format(format, args), t);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
