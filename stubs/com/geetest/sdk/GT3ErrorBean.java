// Stand-in for the captcha SDK's GT3ErrorBean: the error handed to GT3Listener.onFailed.
package com.geetest.sdk;

public class GT3ErrorBean {
    public String errorCode;
    public String errorDesc;

    public GT3ErrorBean(String errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorDesc;
    }
}
