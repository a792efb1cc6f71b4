/*
 * Holds a serializable status reply and turns it into a BaseHttpResult whose data flag says
 * whether the reply succeeded.
 */
package com.prideren.android.httphelper.impl;

import com.prideren.android.httphelper.httpinterface.BaseHttpResult;

import java.io.Serializable;

public class SimpleResponse implements Serializable {

    private static final long serialVersionUID = -1477609349345966116L;
    public int code;
    public String msg;
    public int successCode;

    public BaseHttpResult toHttpResult() {
        BaseHttpResult resultBean = new BaseHttpResult();
        resultBean.code = this.code;
        resultBean.msg = this.msg;
        // True only when code equals successCode: for example, code 200 with successCode 200 gives
        // true, and an unset successCode stays 0.
        resultBean.data = this.code == successCode;
        return resultBean;
    }

}
