package com.tellalin.sdk.utils;

import android.webkit.URLUtil;

/**
 * Checks content before the SDK hands it to a view or a WebView.
 */
public final class ContentValidator {

    private ContentValidator() {
    }

    public static boolean isValid(String content) {
        return AppUtils.isNotEmpty(content);
    }

    public static boolean isValidUrl(String url) {
        return isValid(url) && URLUtil.isNetworkUrl(url.trim());
    }
}
