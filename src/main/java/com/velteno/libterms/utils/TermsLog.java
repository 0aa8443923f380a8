package com.velteno.libterms.utils;

import android.util.Log;

/**
 * Logging utility wrapping Android's Log class. Primary features are:
 * - Verbose, debug and info statements are off by default and require an explicit setting to be enabled.
 * - Wrapper avoids crashes when Unit tests run without adding empty crash-protected statements
 *   all over the code.  With this utility, no try/catch crash protections are required.
 */
public class TermsLog {

    public static final String LOG_TAG = "Terms";

    /**
     * Hiding constructor to prevent direct instantiation.
     * Use static calls only.
     */
    private TermsLog() { }

    /**
     * Provide "always log" version of Log.i to public for selective logging of API class messages.
     */
    public static int publicAPI(String tag, String msg) {
        // Holds the byte count from Log.i, or 0 when the fallback printed the message.
        int result = 0;

        // Not gated by any enable flag, so this always logs.
        try {
            result = Log.i(tag, msg);
        }
        catch (RuntimeException e) {
            // most likely in a unit-test environment trying to use this facility.
            // ignore rather than having to make sure EVERY use of this code is wrapped in a try/catch
            result = printFallback(msg);
        }

        return result;
    }

    /**
     * Issue a Log.v() for everything, but only if the caller has explicitly enabled it
     */
    public static int v(String tag, String msg) {
        // Disabled by default, so this overload logs nothing and returns 0.
        boolean isEnabled = false;
        boolean prependThreadId = false;
        return v(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.v() for everything, but only if the caller has explicitly enabled it
     */
    public static int v(String tag, String msg, boolean isEnabled) {
        boolean prependThreadId = false;
        return v(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.v() for everything, but only if the caller has explicitly enabled it.
     * Optionally prefixes the message with the current thread.
     */
    public static int v(String tag, String msg, boolean isEnabled, boolean prependThreadId) {
        // Stays 0 when logging is disabled, and the fallback also returns 0. A caller can't tell
        // these two cases apart.
        int result = 0;

        if (isEnabled) {
            if (prependThreadId) {
                // Thread.toString has the form "Thread[name,priority,group]", for example
                // "Thread[main,5,main]", and that text is prepended to the message.
                msg = Thread.currentThread().toString() + " " + msg;
            }

            try {
                result = Log.v(tag, msg);
            }
            catch (RuntimeException e) {
                // most likely in a unit-test environment trying to use this facility.
                // ignore rather than having to make sure EVERY use of this code is wrapped in a try/catch
                result = printFallback(msg);
            }
        }

        return result;
    }

    /**
     * Issue a Log.d() for everything, but only if the caller has explicitly enabled it
     */
    public static int d(String tag, String msg) {
        // Debug output is off unless a caller passes isEnabled as true.
        boolean isEnabled = false;
        boolean prependThreadId = false;
        return d(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.d() for everything, but only if the caller has explicitly enabled it
     */
    public static int d(String tag, String msg, boolean isEnabled) {
        boolean prependThreadId = false;
        return d(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.d() for everything, but only if the caller has explicitly enabled it.
     * Optionally prefixes the message with the current thread.
     */
    public static int d(String tag, String msg, boolean isEnabled, boolean prependThreadId) {
        int result = 0;

        if (isEnabled) {
            if (prependThreadId) {
                msg = Thread.currentThread().toString() + " " + msg;
            }

            try {
                result = Log.d(tag, msg);
            }
            catch (RuntimeException e) {
                // most likely in a unit-test environment trying to use this facility.
                // ignore rather than having to make sure EVERY use of this code is wrapped in a try/catch
                result = printFallback(msg);
            }
        }

        return result;
    }

    /**
     * Issue a Log.i() for everything, but only if the caller has explicitly enabled it
     */
    public static int i(String tag, String msg) {
        // Info output is off unless a caller passes isEnabled as true.
        boolean isEnabled = false;
        boolean prependThreadId = false;
        return i(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.i() for everything, but only if the caller has explicitly enabled it
     */
    public static int i(String tag, String msg, boolean isEnabled) {
        boolean prependThreadId = false;
        return i(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.i() for everything, but only if the caller has explicitly enabled it.
     * Optionally prefixes the message with the current thread.
     */
    public static int i(String tag, String msg, boolean isEnabled, boolean prependThreadId) {
        int result = 0;

        if (isEnabled) {
            if (prependThreadId) {
                msg = Thread.currentThread().toString() + " " + msg;
            }

            try {
                result = Log.i(tag, msg);
            }
            catch (RuntimeException e) {
                // most likely in a unit-test environment trying to use this facility.
                // ignore rather than having to make sure EVERY use of this code is wrapped in a try/catch
                result = printFallback(msg);
            }
        }

        return result;
    }

    /**
     * Issue a Log.w() for everything, but only if the caller has explicitly enabled it
     * Warnings are usually 'allowed', so the default parameter is set to TRUE - for
     * callers who don't need to explicitly gate Warnings.
     */
    public static int w(String tag, String msg) {
        // Unlike v, d and i, the two-argument warning overload defaults to enabled.
        boolean isEnabled = true;
        boolean prependThreadId = false;
        return w(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.w() for everything, but only if the caller has explicitly enabled it
     */
    public static int w(String tag, String msg, boolean isEnabled) {
        boolean prependThreadId = false;
        return w(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.w() for everything, but only if the caller has explicitly enabled it.
     * Optionally prefixes the message with the current thread.
     */
    public static int w(String tag, String msg, boolean isEnabled, boolean prependThreadId) {
        int result = 0;

        if (isEnabled) {
            if (prependThreadId) {
                msg = Thread.currentThread().toString() + " " + msg;
            }

            try {
                result = Log.w(tag, msg);
            }
            catch (RuntimeException e) {
                // most likely in a unit-test environment trying to use this facility.
                // ignore rather than having to make sure EVERY use of this code is wrapped in a try/catch
                result = printFallback(msg);
            }
        }

        return result;
    }

    /**
     * Issue a Log.e() for everything, but only if the caller has explicitly enabled it.
     * Errors are usually 'allowed', so the default parameter is set to TRUE - for
     * callers who don't need to explicitly gate Errors.
     */
    public static int e(String tag, String msg) {
        // The two-argument error overload defaults to enabled as well.
        boolean isEnabled = true;
        boolean prependThreadId = false;
        return e(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.e() for everything, but only if the caller has explicitly enabled it
     */
    public static int e(String tag, String msg, boolean isEnabled) {
        boolean prependThreadId = false;
        return e(tag, msg, isEnabled, prependThreadId);
    }

    /**
     * Issue a Log.e() for everything, but only if the caller has explicitly enabled it.
     * Optionally prefixes the message with the current thread.
     */
    public static int e(String tag, String msg, boolean isEnabled, boolean prependThreadId) {
        int result = 0;

        if (isEnabled) {
            if (prependThreadId) {
                msg = Thread.currentThread().toString() + " " + msg;
            }

            try {
                result = Log.e(tag, msg);
            }
            catch (RuntimeException e) {
                // most likely in a unit-test environment trying to use this facility.
                // ignore rather than having to make sure EVERY use of this code is wrapped in a try/catch
                result = printFallback(msg);
            }
        }

        return result;
    }

    /**
     * Factored method to handle failure of the try/catch in a standard way:
     * the message is sent to the standard Java System.out stream.
     * @return Always 0
     */
    private static int printFallback(String msg) {
        // Only the message is printed. The tag and log level are dropped.
        System.out.println(msg);
        return 0;
    }
}
