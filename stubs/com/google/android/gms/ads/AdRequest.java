package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request; it is not the real ad library. It reaches no server, so
 * the test device ids given to its Builder go nowhere.
 */
public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            // Always empty, whereas the real request holds the builder's settings.
            return new AdRequest();
        }
    }
}
