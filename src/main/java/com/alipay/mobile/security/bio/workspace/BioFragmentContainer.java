/*
 * Carries a screen's outcome to listeners in this process. Every send variant ends in the
 * four-argument sendResponseWithSubcode. That method builds a BioResponse, serializes it with
 * fastjson and sends it through LocalBroadcastManager. Sending needs onCreate to have run first,
 * because the manager is assigned there.
 */
package com.alipay.mobile.security.bio.workspace;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.api.BioAppDescription;
import com.alipay.mobile.security.bio.api.BioResponse;

import java.util.Map;

/**
 * Base activity of a bio app screen. Results go back to the caller as a BioResponse in JSON on the
 * local "callback" broadcast.
 */
public class BioFragmentContainer extends FragmentActivity {

    /**
     * Receivers register for this action and read the JSON string from the EXTRA_RESPONSE extra.
     */
    public static final String ACTION_CALLBACK = "com.drabelio.mobile.security.bio.action.callback";
    public static final String EXTRA_RESPONSE = "com.drabelio.mobile.security.bio.action.intent.rev";

    /**
     * Protected so subclasses can fill it. This class reads only its tag.
     */
    protected BioAppDescription mBioAppDescription;

    protected LocalBroadcastManager mLocalBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the application context, so it is the same manager that receivers registered
        // elsewhere in the app use.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    public void sendResponse(BioFragmentResponse response) {
        // errorCode is 205 unless the screen changed it.
        sendResponseWithSubcode(response.errorCode, response.subCode, response.subMsg);
    }

    /**
     * The tag is left out while no app description has been found.
     */
    public void sendResponseWithSubcode(int code, String subCode, String subMsg) {
        sendResponseWithSubcode(code, subCode, subMsg, null);
    }

    public void sendResponseWithSubcode(int code, String subCode, String subMsg, Map<String, String> extInfo) {
        BioResponse response = new BioResponse();
        response.setResult(code);
        response.subCode = subCode;
        response.subMsg = subMsg;
        // resultMessage carries the same text as subMsg, so readers of either field get it.
        response.setResultMessage(subMsg);
        response.extInfo = extInfo;
        if (mBioAppDescription != null) {
            response.setTag(mBioAppDescription.getTag());
        }
        Intent callback = new Intent(ACTION_CALLBACK);
        callback.putExtra(EXTRA_RESPONSE, JSON.toJSONString(response));
        // Local broadcasts are delivered only inside this process.
        mLocalBroadcastManager.sendBroadcast(callback);
    }
}
