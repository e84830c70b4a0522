package monterey.logging;

/** Gives a {@link Logger} named after a class. */
public class LoggerFactory {

    public Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
