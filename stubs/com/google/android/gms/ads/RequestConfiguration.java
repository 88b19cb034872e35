/* Stand-in for Google Mobile Ads, which no registry here serves: no network, no real ads. */
package com.google.android.gms.ads;

import java.util.List;

/** With no real ads served, test devices change nothing, so the stand-in keeps none. */
public class RequestConfiguration {

    public static class Builder {

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
