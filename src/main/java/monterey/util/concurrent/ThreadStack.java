package monterey.util.concurrent;

/** Helpers for naming classes in thread and log output. */
public class ThreadStack {

    /** the class's name without its package, e.g. "DemoClock" */
    public static String getSimpleClassName(Class<?> clazz) {
        String name = clazz.getName();
        return name.substring(name.lastIndexOf('.')+1);
    }
}
