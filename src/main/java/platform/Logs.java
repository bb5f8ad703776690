/*
 * The default LogSink: writes to logcat under the tag area/name, and prints a Throwable as its
 * full stack trace.
 */
package platform;

import android.util.Log;

public final class Logs {
    private Logs() {
    }

    public static logging.LogSink defaultSink() {
        return (level, area, name, message) -> Log.println(level, area + "/" + name,
                message instanceof Throwable ? Log.getStackTraceString((Throwable) message) : String.valueOf(message));
    }
}
