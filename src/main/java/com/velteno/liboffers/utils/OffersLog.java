/*
 * Wraps android.util.Log with a per-call enable flag and an optional prefix naming the current
 * thread. When Log throws a RuntimeException, the text goes to standard output instead. The
 * two-argument v, d and i forms are disabled and log nothing, while w and e are enabled by
 * default. publicAPI always logs at info level. Each method returns the Log result, or 0 when
 * disabled or when the fallback is used.
 */
package com.velteno.liboffers.utils;

import android.util.Log;

/**
 * Internal logging to wrap around standard Android Logs
 */

public class OffersLog {

    private OffersLog() {
    }

    /**
     * Has no enable flag, so messages here are always written, at info level.
     */
    public static int publicAPI(String tag, String contents) {
        try {
            return Log.i(tag, contents);
        } catch (RuntimeException r) {
            return printFallback(contents);
        }
    }

    public static int v(String tag, String contents) {
        // Passes enabled=false, so this call never logs; only the three- or four-argument forms
        // with true turn it on.
        return v(tag,contents,false,false);
    }

    public static int v(String tag, String contents, boolean enabled) {
        return v(tag,contents,enabled,false);
    }

    public static int v(String tag, String contents, boolean enabled, boolean includeThreadInfo) {
        int result = 0;
        if (enabled) {
            // The prefix is Thread.toString(), which includes the thread name, priority and group.
            if (includeThreadInfo) contents = Thread.currentThread() + " " + contents;
            try {
                result = Log.v(tag, contents);
            } catch (RuntimeException r) {
                printFallback(contents);
            }
        }
        return result;
    }

    public static int d(String tag, String contents) {
        return d(tag,contents,false,false);
    }

    public static int d(String tag, String contents, boolean enabled) {
        return d(tag,contents,enabled,false);
    }

    public static int d(String tag, String contents, boolean enabled, boolean includeThreadInfo) {
        int result = 0;
        if (enabled) {
            if (includeThreadInfo) contents = Thread.currentThread() + " " + contents;
            try {
                result = Log.d(tag, contents);
            } catch (RuntimeException r) {
                printFallback(contents);
            }
        }
        return result;
    }

    public static int i(String tag, String contents) {
        return i(tag,contents,false,false);
    }

    public static int i(String tag, String contents, boolean enabled) {
        return i(tag,contents,enabled,false);
    }

    public static int i(String tag, String contents, boolean enabled, boolean includeThreadInfo) {
        int result = 0;
        if (enabled) {
            if (includeThreadInfo) contents = Thread.currentThread() + " " + contents;
            try {
                result = Log.i(tag, contents);
            } catch (RuntimeException r) {
                printFallback(contents);
            }
        }
        return result;
    }

    /**
     * Unlike v, d and i, this form defaults to enabled, so warnings are written without an
     * explicit flag.
     */
    public static int w(String tag, String contents) {
        return w(tag,contents,true,false);
    }

    public static int w(String tag, String contents, boolean enabled) {
        return w(tag,contents,enabled,false);
    }

    public static int w(String tag, String contents, boolean enabled, boolean includeThreadInfo) {
        int result = 0;
        if (enabled) {
            if (includeThreadInfo) contents = Thread.currentThread() + " " + contents;
            try {
                result = Log.w(tag, contents);
            } catch (RuntimeException r) {
                printFallback(contents);
            }
        }
        return result;
    }

    public static int e(String tag, String contents) {
        return e(tag,contents,true,false);
    }

    public static int e(String tag, String contents, boolean enabled) {
        return e(tag,contents,enabled,false);
    }

    public static int e(String tag, String contents, boolean enabled, boolean includeThreadInfo) {
        int result = 0;
        if (enabled) {
            if (includeThreadInfo) contents = Thread.currentThread() + " " + contents;
            try {
                result = Log.e(tag, contents);
            } catch (RuntimeException r) {
                // Only this level takes the fallback's return value, which is 0, so the result
                // matches what the other levels return in the same case.
                result = printFallback(contents);
            }
        }
        return result;
    }

    private static int printFallback(String contents) {
        // Prints to standard output when android.util.Log is unavailable.
        System.out.println(contents);
        return 0;
    }


}
