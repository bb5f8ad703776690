/*
 * The output hook ClassLogger writes to. Logs.defaultSink() supplies one that writes to logcat.
 */
package logging;

public interface LogSink {
    /** Prints message at an android.util.Log level; a Throwable prints its stack trace. */
    void print(int level, String area, String name, Object message);
}
