/*
 * String constants that name actions; the class only groups them and is never instantiated, so
 * each value is read through its static field.
 */
package com.valbetec.saywhat.analytics;

public final class AnalyticActions {
    public static final String ACTION_LAUNCHING = "Launching";
    public static final String ACTION_COMPLETING = "Completing";
    public static final String ACTION_SENDING = "Sending";
    public static final String ACTION_REPLYING = "Replying";
    public static final String ACTION_DELETING = "Deleting";
    public static final String ACTION_CALLING = "Calling";
    public static final String ACTION_CLICKING = "Clicking";    
    public static final String ACTION_REJECT = "Reject";
    public static final String ACTION_ENTRYING = "Entrying";
    public static final String ACTION_SAVING = "Saving";
    public static final String ACTION_SUCCESSFUL = "Successful";

    /**
     * The private constructor blocks instantiation from outside, leaving the static fields as the
     * only use.
     */
    private AnalyticActions() {}
}
