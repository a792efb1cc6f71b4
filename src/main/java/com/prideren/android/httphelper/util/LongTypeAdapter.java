/*
 * Gson deserializer for Long fields that reads the JSON value as text, so numbers and numeric
 * strings both parse.
 */
package com.prideren.android.httphelper.util;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * 当服务器返回类型为字符类型的时候,将其解析为Long类型，默认为0
 */
public class LongTypeAdapter implements JsonDeserializer<Long> {

    public LongTypeAdapter() {
    }

    @Override
    public Long deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (TextUtils.isEmpty(json.getAsString())) {
            return 0L;
        } else {
            // Long.valueOf parses the text directly, so it must be a whole number; "3.5" throws
            // NumberFormatException.
            return Long.valueOf(json.getAsString());
        }
    }
}
