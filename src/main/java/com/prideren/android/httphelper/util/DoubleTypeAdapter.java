/*
 * Gson deserializer for Double fields that reads the JSON value as text, so numbers and numeric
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
 * 当服务器返回类型为字符串“”时，转换为Double，默认为0
 */
public class DoubleTypeAdapter implements JsonDeserializer<Double> {

    public DoubleTypeAdapter() {
    }

    @Override
    public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (TextUtils.isEmpty(json.getAsString())) {
            return Double.valueOf("0");
        } else {
            // Text that is not numeric, such as "abc", makes Double.valueOf throw
            // NumberFormatException.
            return Double.valueOf(json.getAsString());
        }
    }
}
