/*
 * Stand-in for the analytics library's Logger: keeps the level its log is written at.
 */
package com.google.analytics.tracking.android;

public class Logger {
    public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    LogLevel logLevel = LogLevel.WARNING;

    /**
     * Stores the level; nothing logs.
     */
    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
