/*
 * Two fixed string keys, so code storing and reading these flags agrees.
 */
package com.cylanix.agibrowserdroid.Push;

/**
 * Constants for storing preferences
 */
public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
