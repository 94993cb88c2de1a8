// Stand-in for the outside analytics library (package com.st.library.analyticscore), which no registry serves.
package com.st.library.analyticscore;

/**
 * Activation state of the analytics
 */
public enum AnalyticsState {
    ENABLED, DISABLED
}
