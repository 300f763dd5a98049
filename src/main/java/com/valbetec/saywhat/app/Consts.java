/*
 * Shared constants declared in an interface, so every field is implicitly public, static and
 * final. They fall into groups: extras and package or scheme names, delay and timeout numbers, and
 * CONFIG_ strings that serve as lookup keys for fonts, service keys, links and host settings.
 */
package com.valbetec.saywhat.app;

public interface Consts {
    int MAX_AVATAR_SIZE = 100;
    String EXTRA_SAYWHAT_CALLING = "SAYWHAT_CALLING";
    String SYSTEM_PHONE_APP_PACKAGE = "com.android.phone";
    String SCHEME_TEL = "tel";    
    
    /**
     * The delays and the message-delivery timeout are long, while LOAD_ACCOUNT_TIMEOUT is an int
     * that widens implicitly wherever a long is expected.
     */
    long SMS_SEND_DELAY = 15000;
    long OUT_CALL_DELAY = 4000;
    long IN_CALL_DELAY = 3000;
    long CHECK_CALL_STATE_DELAY = 2000;
    int LOAD_ACCOUNT_TIMEOUT = 5000;
    long XMPP_MSG_DELIVERY_TIMEOUT = 60000;    
    
    String CONFIG_FONT_DIN_REGULAR_ITALIC_ALT = "font_din_regular_italic_alt";
    String CONFIG_FONT_DIN_PRO_BOLD = "font_din_pro_bold";
    String CONFIG_FONT_DIN_MEDIUM = "font_din_medium";
    String CONFIG_FONT_DIN_BOLD_ITALIC = "font_din_bold_italic";
    String CONFIG_FONT_DIN_PRO_MEDIUM = "font_din_pro_medium";
    String CONFIG_FONT_PERMANENT_MARKER = "font_permanent_marker";
    
    String CONFIG_FACEBOOK_KEY = "facebook_key";
    String CONFIG_GOOGLE_ANALYTICS_KEY = "google_analytics_key";
    String CONFIG_TERMS_LINK = "terms_link";
    String CONFIG_ABOUT_LINK = "about_link";
    
    String CONFIG_JABBER_HOST = "jabber_host";
    String CONFIG_JABBER_LOCAL_HOST = "local_jabber_host";
    String CONFIG_JABBER_PORT = "jabber_port";
    String CONFIG_JABBER_SERVICE = "jabber_service";
}
