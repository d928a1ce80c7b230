/*
 * Static string checks: content passes when AppUtils finds it non-empty, and a URL passes when its
 * trimmed text parses into both a scheme and a host.
 */
package com.tellalin.sdk.utils;

import android.net.Uri;

/**
 * Checks content before the SDK hands it to a view or a WebView.
 */
public final class ContentValidator {

    private ContentValidator() {
    }

    public static boolean isValid(String content) {
        return AppUtils.isNotEmpty(content);
    }

    /** A URL with a scheme and a host: a web address, or a bridge URL of a player's page. */
    public static boolean isValidUrl(String url) {
        if (!isValid(url)) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        return isValid(uri.getScheme()) && isValid(uri.getHost());
    }
}
