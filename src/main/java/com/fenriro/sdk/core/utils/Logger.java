/*
 * Non-instantiable logger that sends every message to android.util.Log under one fixed tag. Each
 * level method builds its text through buildMessage, which formats the message with its arguments
 * and prefixes it with the current thread id and a short caller name found by walking the stack
 * trace; logThrowable alone hands the throwable straight to Log.wtf.
 */
package com.fenriro.sdk.core.utils;

import android.util.Log;

import java.util.Locale;
import java.util.IllegalFormatException;

public final class Logger {

    private Logger() {
        // Throwing here blocks instances even when the private constructor is reached through
        // reflection.
        throw new AssertionError();
    }

    /** Build message in format {@code [thread_id] class_name.method_name: message} */
    private static String buildMessage(String message, Object... args) {
        String formatted;
        // Calling a varargs method with no extra arguments passes an empty array, not null, so
        // most calls take the formatting branch and a null message is replaced with a placeholder.
        if (args != null) {
            try {
                if (message == null) {
                    message = "Argument is NULL!";
                }
                formatted = String.format(Locale.US, message, args);
            } catch (IllegalFormatException exc) {
                formatted = message;
            }
        } else {
            formatted = message != null ? message : "";
        }

        String callerMethod = "<unknown>";

        // Frame 0 is buildMessage and frame 1 is the public log method, so the search starts at
        // index 2, the code that called the logger.
        final StackTraceElement[] stackTraceElements = new Throwable().fillInStackTrace().getStackTrace();
        for (int i = 2, length = stackTraceElements.length; i < length; i++) {
            if (stackTraceElements[i].getClass().equals(Logger.class)) {
                continue;
            }
            // strip the package and outer class names
            String callerClass = stackTraceElements[i].getClassName();
            // Both package and outer class names are cut off, so "com.example.Outer$Inner" becomes
            // "Inner".
            callerClass = callerClass.substring(callerClass.lastIndexOf('.') + 1);
            callerClass = callerClass.substring(callerClass.lastIndexOf('$') + 1);
            callerMethod = callerClass + '.' + stackTraceElements[i].getMethodName();
            break;
        }

        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), callerMethod, formatted);
    }

    public static void logDebug(String message, Object... args) {
        Log.d("fenriro_sdk", buildMessage(message, args));
    }

    public static void logWarning(String message, Object... args) {
        Log.w("fenriro_sdk", buildMessage(message, args));
    }

    public static void logInfo(String message, Object... args) {
        Log.i("fenriro_sdk", buildMessage(message, args));
    }

    public static void logError(String message, Object... args) {
        Log.e("fenriro_sdk", buildMessage(message, args));
    }

    public static void logThrowable(Throwable throwable) {
        Log.wtf("fenriro_sdk", throwable);
    }

    public static void logWtf(String message, Object... args) {
        Log.wtf("fenriro_sdk", buildMessage(message, args));
    }
}
