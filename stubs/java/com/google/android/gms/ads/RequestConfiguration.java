// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.RequestConfiguration.
package com.google.android.gms.ads;

import java.util.List;

/**
 * Unset test device IDs stay null here, unlike the SDK's empty list.
 */
public final class RequestConfiguration {
    public final List<String> testDeviceIds;

    RequestConfiguration(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public static final class Builder {
        private List<String> testDeviceIds;

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            this.testDeviceIds = testDeviceIds;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}
