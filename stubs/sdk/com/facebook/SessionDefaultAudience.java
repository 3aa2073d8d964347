package com.facebook;

/** Stand-in for the Facebook SDK's audience of what the app posts. */
public enum SessionDefaultAudience {
    /**
     * Only EVERYONE is here; the Facebook SDK also has NONE, ONLY_ME and FRIENDS.
     */
    EVERYONE
}
