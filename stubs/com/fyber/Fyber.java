// Stand-in for the Fyber SDK: the session that an app starts with its app id, security token and
// user id. Requests and banners made before a start with an app id fail.
package com.fyber;

import android.app.Activity;
import android.text.TextUtils;

public class Fyber {

    private static Fyber started;

    private final String appId;
    private final Activity activity;
    private String securityToken;
    private String userId;

    private Fyber(String appId, Activity activity) {
        this.appId = appId;
        this.activity = activity;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId, activity);
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public Fyber withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /** Throws when the app id is empty; otherwise this becomes the started session. */
    public void start() {
        if (TextUtils.isEmpty(appId) || activity == null) {
            throw new IllegalArgumentException("Fyber needs an app id and an activity");
        }
        started = this;
    }

    /** The stand-in's own: whether a session has been started. */
    public static boolean isStarted() {
        return started != null;
    }

    /** How the SDK tells the user of rewards and completions: the stand-in tells nothing. */
    public static class Settings {

        public Settings notifyUserOnReward(boolean notify) {
            return this;
        }

        public Settings notifyUserOnCompletion(boolean notify) {
            return this;
        }
    }
}
