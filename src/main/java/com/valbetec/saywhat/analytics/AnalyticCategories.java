/*
 * String constants naming categories, held in a class that cannot be instantiated so that only its
 * static fields are used.
 */
package com.valbetec.saywhat.analytics;

public final class AnalyticCategories {
    public static final String CATEGORY_TUTORIAL = "Tutorial";
    public static final String CATEGORY_NOTIFICATION = "Notification";
    /**
     * Multi-word values join their words with underscores rather than spaces, as in Call_Log and
     * Before_Registration.
     */
    public static final String CATEGORY_CALL_LOG = "Call_Log";
    public static final String CATEGORY_CALL_LOG_DETAIL = "Call_Log_Detail";
    public static final String CATEGORY_ABOUT = "About";
    public static final String CATEGORY_FACEBOOK = "Facebook";
    public static final String CATEGORY_RECIPIENT = "Recipient";
    public static final String CATEGORY_CALLER = "Caller";
    public static final String CATEGORY_SETING = "Setting";
    public static final String CATEGORY_REGISTRATION = "Registration";
    public static final String CATEGORY_BEFORE_REGISTRATION = "Before_Registration";
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private AnalyticCategories() {}
}
