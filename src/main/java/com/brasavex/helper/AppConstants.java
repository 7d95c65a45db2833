/*
 * Holds the event token strings for in-app purchase tracking as static constants.
 */
package com.brasavex.helper;

public final class AppConstants {

    public static final String ADJUST_IAP_EVENT_TOKEN = "YOUR_ADJUST_IAP_EVENT_TOKEN";
    public static final String ADJUST_FIRST_DEVICE_IAP_EVENT_TOKEN = "YOUR_ADJUST_FIRST_DEVICE_IAP_EVENT_TOKEN";

}
