package com.prideren.android.httphelper.impl;

import com.prideren.android.httphelper.constant.Constants;
import com.prideren.android.httphelper.exception.ApiException;
import com.prideren.android.httphelper.httpinterface.ConvertUtil;
import com.prideren.android.httphelper.httpinterface.ResultConverter;

import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * Reads the envelope {code, msg, data} and gives its data as the type; a code other than the
 * success code, or no data, fails with an ApiException.
 */
public class BaseHttpResultConverter<T> implements ResultConverter<T> {

    private final Type type;

    public BaseHttpResultConverter(Type type) {
        this.type = type;
    }

    @Override
    public T convertResponse(String json) throws Exception {
        JSONObject envelope = new JSONObject(json);
        int code = envelope.optInt("code", -1);
        String msg = envelope.optString("msg");
        if (code != Constants.HTTP_SUCCESS_CODE) {
            throw new ApiException(code, 0, msg);
        }
        Object data = envelope.opt("data");
        if (data == null || data == JSONObject.NULL) {
            throw new ApiException(ApiException.CODE_NO_DATA, 0, msg);
        }
        return new ConvertUtil<T>(type).convertResponse(data.toString());
    }
}
