package monterey.util.concurrent;

/** Creates named threads. */
public class CloudsoftThreadFactory {

    /** returns a new thread, not yet started, with the given name and daemon flag */
    public static Thread createThread(String name, Runnable runnable, boolean daemon) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(daemon);
        return thread;
    }
}
