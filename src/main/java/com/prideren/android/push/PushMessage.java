package com.prideren.android.push;

/**
 * A pushed message as the page receives it.
 */
public class PushMessage {
    public String id;
    public String title;
    public String text;
    public String biz;
}
