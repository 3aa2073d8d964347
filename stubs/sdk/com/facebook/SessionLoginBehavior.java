package com.facebook;

/** Stand-in for the Facebook SDK's login behaviours: the stand-in login screen serves both. */
public enum SessionLoginBehavior {
    /**
     * The Facebook SDK also has SSO_ONLY, which this stub lacks.
     */
    SSO_WITH_FALLBACK, SUPPRESS_SSO
}
