package com.elrifen.library.log;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Base of the library's components: logging under the class name, and tasks posted to the main looper.
 * The fields are transient, so subclasses that Gson reads or writes carry none of them.
 */
public class BaseComponent {

    /**
     * Built lazily on the main looper, so every posted task runs on the main thread, whichever
     * thread posts it.
     */
    private transient Handler handler;

    private synchronized Handler handler() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    private String format(String fmt, Object... args) {
        // With no args the text is logged as is, so a literal % needs no escaping; a null fmt logs
        // "null". A bad pattern logs the raw fmt instead of throwing.
        if (fmt == null || args == null || args.length == 0)
            return String.valueOf(fmt);
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }

    private String tag() {
        return getClass().getSimpleName();
    }

    public void trace(String fmt, Object... args) {
        Log.v(tag(), format(fmt, args));
    }

    public void verbose(String fmt, Object... args) {
        Log.v(tag(), format(fmt, args));
    }

    public void debug(String fmt, Object... args) {
        Log.d(tag(), format(fmt, args));
    }

    public void warn(String fmt, Object... args) {
        Log.w(tag(), format(fmt, args));
    }

    public void error(String fmt, Object... args) {
        Log.e(tag(), format(fmt, args));
    }

    public void postTask(Runnable task) {
        postTask(0L, task);
    }

    public void postTask(long delayMs, Runnable task) {
        // this is the token, so removePostTasks drops only the tasks this component posted.
        handler().postAtTime(task, this, SystemClock.uptimeMillis() + delayMs);
    }

    /**
     * Posts the task with the given arguments; with none, the task keeps the arguments it already has.
     */
    @SafeVarargs
    public final <P> void postTask(VarargsTask<P> task, P... args) {
        postTask(0L, task, args);
    }

    @SafeVarargs
    public final <P> void postTask(long delayMs, VarargsTask<P> task, P... args) {
        // Null or empty args keep task.args as set earlier. The array itself is stored, not
        // copied.
        if (args != null && args.length > 0)
            task.args = args;
        postTask(delayMs, (Runnable) task);
    }

    public void removePostTask(Runnable task) {
        handler().removeCallbacks(task, this);
    }

    public void removePostTasks() {
        handler().removeCallbacksAndMessages(this);
    }

    public boolean hasPostTask(Runnable task) {
        // Checked without the token, so the same Runnable posted by another component counts too.
        // Handler.hasCallbacks needs API level 29.
        return handler().hasCallbacks(task);
    }
}
