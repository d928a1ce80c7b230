// Stand-in for the OMID SDK's script injection: puts the service script into an
// HTML creative, first thing in its head (or body, or the document).
package com.iab.omid.library.tellalin;

public final class ScriptInjector {

    private ScriptInjector() {
    }

    public static String injectScriptContentIntoHtml(String serviceScript, String html) {
        String tag = "<script type=\"text/javascript\">" + serviceScript + "</script>";
        String lower = html.toLowerCase();
        for (String after : new String[]{"<head", "<body", "<html"}) {
            int at = lower.indexOf(after);
            if (at >= 0) {
                int end = html.indexOf('>', at);
                if (end >= 0) {
                    return html.substring(0, end + 1) + tag + html.substring(end + 1);
                }
            }
        }
        return tag + html;
    }
}
