package com.meldelin;

/**
 * Callback used to close the application.
 */
public interface OnExitClickListener {
    /**
     * Called by HomeActivity after it finishes its activities on a requested exit.
     */
    void closeApplication();
}
