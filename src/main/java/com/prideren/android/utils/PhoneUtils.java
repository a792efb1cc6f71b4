package com.prideren.android.utils;

public final class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * Opens the dialer with the number.
     */
    public static void dial(String phoneNumber) {
        com.blankj.utilcode.util.PhoneUtils.dial(phoneNumber);
    }

    /**
     * Opens the SMS screen with the number and the text.
     */
    public static void sendSms(String phoneNumber, String content) {
        com.blankj.utilcode.util.PhoneUtils.sendSms(phoneNumber, content);
    }
}
