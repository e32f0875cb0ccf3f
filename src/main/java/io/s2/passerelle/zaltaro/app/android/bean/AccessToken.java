/*
 * A serializable holder of one token string, read and written only through its getter and setter.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

/**
 * A one-time access token that another device can scan to log in as this user.
 */
public class AccessToken implements Serializable {

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
