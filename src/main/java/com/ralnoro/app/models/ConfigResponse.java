package com.ralnoro.app.models;

/**
 * The config server's answer. A status of 0 means the token was accepted.
 */
public class ConfigResponse {

    private int status;
    private boolean premiumEnabled;
    private boolean trialEnabled;
    private String siteUrl;

    public int getStatus() {
        return status;
    }

    public boolean isPremiumEnabled() {
        return premiumEnabled;
    }

    public boolean isTrialEnabled() {
        return trialEnabled;
    }

    public String getSiteUrl() {
        return siteUrl;
    }
}
