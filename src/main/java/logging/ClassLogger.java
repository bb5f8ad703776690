/*
 * Logs under a fixed area and name through a LogSink. Only the error level is offered, passed as
 * android.util.Log.ERROR.
 */
package logging;

import android.util.Log;

public final class ClassLogger {
    public final LogSink sink;
    public final String area;
    public final String name;

    public ClassLogger(LogSink sink, String area, String name) {
        this.sink = sink;
        this.area = area;
        this.name = name;
    }

    public void error(String message) {
        sink.print(Log.ERROR, area, name, message);
    }
}
