package io.s2.passerelle.zaltaro.app.android.bean;

/**
 * Possible activity statuses for a user.
 */
public enum UserActivity {
    /**
     * Unknown is the value every new User starts with.
     */
    Online, Offline, Unknown
}
