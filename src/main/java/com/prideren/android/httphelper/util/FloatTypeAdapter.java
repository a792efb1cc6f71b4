/*
 * Gson deserializer for Float fields that reads the JSON value as text, so numbers and numeric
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
 * 当服务器返回类型为字符类型的时候,将其解析为Float类型，默认为0
 */
public class FloatTypeAdapter implements JsonDeserializer<Float> {

    public FloatTypeAdapter() {
    }

    @Override
    public Float deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (TextUtils.isEmpty(json.getAsString())) {
            return Float.valueOf("0");
        } else {
            // Text that is not numeric, such as "abc", makes Float.valueOf throw
            // NumberFormatException.
            return Float.valueOf(json.getAsString());
        }
    }
}
