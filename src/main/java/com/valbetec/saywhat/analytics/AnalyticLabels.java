/*
 * String constants naming labels, grouped in a class that cannot be instantiated. Most values are
 * fixed phrases with underscores in place of spaces. A few end in a colon or carry embedded
 * quotes, so they differ in form from the rest.
 */
package com.valbetec.saywhat.analytics;

public final class AnalyticLabels {
    /**
     * The field name and its value do not always match word for word; for example, LABEL_LAUNCHING
     * holds Launching_the_app.
     */
    public static final String LABEL_LAUNCHING = "Launching_the_app"; 
    public static final String LABEL_SKIP_CLICK = "Skip_button"; 
    public static final String LABEL_FACEBOOK_LOGIN_CLICK = "Facebook_login_button"; 
    public static final String LABEL_FACEBOOK_LOGOUT_CLICK = "Facebook_logout_button"; 
    public static final String LABEL_COMPLETING_TUTORIAL = "Completing_the_tutorial"; 
    public static final String LABEL_SUCCESSFUL_SENDING_ICON = "Successful_sending_of_icon"; 
    public static final String LABEL_SUCCESSFUL_SENDING_TEXT = "Successful_sending_of_text"; 
    /**
     * The backslash escapes put real double quotes into the value, so the stored text is
     * Sending_"Can_You_Talk?"_request. The same holds for the next two labels.
     */
    public static final String LABEL_SENDING_REQUEST = "Sending_\"Can_You_Talk?\"_request"; 
    public static final String LABEL_CALLING_WHEN_RECEIVING_REQUEST = "Calling_when_receiving_\"Can_You_Talk?\"_request"; 
    public static final String LABEL_REPLYING_REQUEST = "Replying_\"Can_You_Talk?\"_request"; 
    /**
     * These four labels end in a colon, unlike the rest. Concatenating text onto one, as
     * LABEL_CALLING_WITH_TEXT + "Hi", gives Calling_with_text:Hi.
     */
    public static final String LABEL_CALLING_WITH_TEXT = "Calling_with_text:"; 
    public static final String LABEL_CALLING_WITH_ICON = "Calling_with_icon:";
    public static final String LABEL_REJECT_CALL_WITH_TEXT = "Reject_call_with_text:"; 
    public static final String LABEL_REJECT_CALL_WITH_ICON = "Reject_call_with_icon:";
    public static final String LABEL_REJECT_CALL_WITHOUT_ANY_MESSAGE = "Reject_call_without_any_message";
    public static final String LABEL_CALLING_FROM_LOG = "Calling_from_log"; 
    public static final String LABEL_CALL_SOMEONE = "Call_someone"; 
    public static final String LABEL_DELETING_LOG = "Deleting_a_log"; 
    public static final String LABEL_SAVE_CHANGED_MESSAGE = "Save_changed_message"; 
    public static final String LABEL_ENABLE_SAYWHAT = "Enable_saywhat"; 
    public static final String LABEL_DISABLE_SAYWHAT = "Disable_saywhat"; 
    public static final String LABEL_VIEW_TUTORIAL = "View_tutorial"; 
    public static final String LABEL_RUN_TUTORIAL = "Run_tutorial"; 
    public static final String LABEL_FAILED_REGISTRATION = "Failed_registration"; 
    public static final String LABEL_SUCCESSFUL_PHONE_NUMBER = "Successful_phone_number"; 
    public static final String LABEL_WRONG_PHONE_NUMBER = "Wrong_phone_number"; 
    public static final String LABEL_SUCCESSFUL_REGISTRATION = "Successful_registration"; 
    public static final String LABEL_AGREE_AND_CONTINUE = "Agree_and_continue";
    public static final String LABEL_TERMS_AND_CONDITIONS = "Terms_and_conditions";
    public static final String LABEL_NOTIFICATION_DISMISS = "Notification_dismiss";
    public static final String LABEL_NOTIFICATION_CALL = "Notification_call";
    /**
     * The private constructor prevents instances, so only the static fields are reachable.
     */
    private AnalyticLabels() {}
}
