/*
 * Carries one result. BioFragmentContainer fills it, and fastjson turns its public fields and
 * getters into the JSON of the callback broadcast.
 */
package com.alipay.mobile.security.bio.api;

import java.util.Map;

/**
 * The result a bio app hands back to its caller, sent as JSON on the local callback broadcast.
 */
public class BioResponse {

    public String subCode;
    public String subMsg;
    /** What the app hands back beside the codes, e.g. the face blob. */
    public Map<String, String> extInfo;

    /**
     * Defaults to 0. BioFragmentContainer sets it, for example to 205 when a screen leaves
     * BioFragmentResponse unchanged.
     */
    private int result;
    private String resultMessage;
    private String tag;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
