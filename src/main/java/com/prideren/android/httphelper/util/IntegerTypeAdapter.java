/*
 * Gson deserializer for Integer fields that reads the JSON value as text, so numbers and numeric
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
 * 当服务器返回类型为字符类型的时候,将其解析为Integer类型，默认为0
 */
public class IntegerTypeAdapter implements JsonDeserializer<Integer> {

    public IntegerTypeAdapter() {
    }

    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (TextUtils.isEmpty(json.getAsString())) {
            return Integer.valueOf("0");
        } else {
            // Parsing goes through Double, so decimal text is accepted and truncated toward zero:
            // "3.9" gives 3 and "-2.5" gives -2.
            return Double.valueOf(json.getAsString()).intValue();
        }
    }
}
