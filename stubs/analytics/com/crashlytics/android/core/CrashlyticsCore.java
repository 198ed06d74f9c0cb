/*
 * Stand-in for the analytics kit's crash reporting core, which no registry serves: it reports
 * nothing, enabled or not.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
