// Stand-in for the InMobi SDK: init with an account id (an empty one throws) and its log level.
package com.inmobi.sdk;

import android.content.Context;

public final class InMobiSdk {

    public enum LogLevel {
        NONE,
        DEBUG
    }

    private static LogLevel logLevel = LogLevel.NONE;
    private static String accountId;

    private InMobiSdk() {
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void init(Context context, String account) {
        if (account == null || account.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid account id");
        }
        accountId = account;
    }

    /** True once init had an account id; the ads stand-ins ask this. */
    public static boolean isInitialized() {
        return accountId != null;
    }

    /**
     * A fixed text here, unlike InMobi, whose getVersion gives the SDK's version number.
     */
    public static String getVersion() {
        return "stand-in";
    }
}
