/*
 * Represents one H5 page shown in a WebView inside a host activity. It holds the page URL, a JS
 * bridge created when the page is built, an optional session id and a title listener. Title,
 * title-bar and back-button requests go to the listener when one is set and are dropped when it is
 * not. While a session id is set, back presses are passed to the bridge. onResume forwards any
 * pending pop parameter from the shared container data to the same bridge.
 */
package com.drabelio.webcontainer.web;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.drabelio.webcontainer.IWebTitleChange;
import com.drabelio.webcontainer.WConstants;
import com.drabelio.webcontainer.WebCActivity;
import com.drabelio.webcontainer.WebContainerKit;
import com.drabelio.webcontainer.bridge.IDrabelioJSBridge;
import com.drabelio.webcontainer.bridge.impl.DrabelioJSBridgeImpl;

public class H5PageImpl implements H5Page {
    private final Activity mActivity;
    private WebView webView;
    private String mUrl;
    private IDrabelioJSBridge mBridge;
    private String sessionId;
    /**
     * Counts back presses made while a session id is set. It is never reset: the first press goes
     * to the bridge, the second returns false to the host, and the third and later go to the
     * bridge again.
     */
    private int backCount = 0;

    public H5PageImpl(WebCActivity activity, WebView webView, String url) {
        this.mActivity = activity;
        this.webView = webView;
        mUrl = url;
        init();
    }

    private void init() {
        // Each page gets its own bridge instance, so release and back handling act only on this
        // page's bridge.
        mBridge = new DrabelioJSBridgeImpl();
    }

    @Override
    public IDrabelioJSBridge getBridge() {
        return mBridge;
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void release() {
        // Only the bridge is released; the WebView and activity references stay in place.
        this.mBridge.release();
    }

    @Override
    public WebView getWebView() {
        return this.webView;
    }

    @Override
    public void exit() {
        // Finishing the host activity closes the page together with its WebView.
        getActivity().finish();
    }

    @Override
    public String getUrl() {
        return this.mUrl;
    }

    @Override
    public boolean onBack() {
        // Without a session id, back is left to the host and backCount is not advanced.
        if (TextUtils.isEmpty(this.sessionId)) {
            return false;
        }
        backCount++;
        // Trace: press 1 makes count 1 and goes to the bridge, press 2 makes count 2 and returns
        // false, and press 3 makes count 3 and goes to the bridge again.
        if (backCount == 2) {
            return false;
        }
        this.mBridge.callBackGesture(this);
        return true;
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public void setTitle(String title) {
        if (this.titleListener != null) {
            titleListener.onTitleChange(title);
        }
    }

    @Override
    public void hideBack() {
        if (this.titleListener != null) {
            titleListener.onBackChange(false);
        }
    }

    @Override
    public void showBack() {
        if (this.titleListener != null) {
            titleListener.onBackChange(true);
        }
    }

    @Override
    public void hideTitleBar() {
        if (this.titleListener != null) {
            titleListener.onTitleVisibilityChange(false);
        }
    }

    @Override
    public void showTitleBar() {
        if (this.titleListener != null) {
            titleListener.onTitleVisibilityChange(true);
        }
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void onResume() {
        // The cast assumes a String is stored under this key; any other type throws
        // ClassCastException. An absent key sends nothing to the bridge.
        String topParam = (String) WebContainerKit.getInstance().getData().get(WConstants.H5_SESSION_POP_PARAM);
        if (topParam != null) {
            this.mBridge.onResume(this, topParam);
        }
    }

    /**
     * Stays null until setTitleListener is called, so every title and back call made before then
     * is silently ignored.
     */
    private IWebTitleChange titleListener;

    public void setTitleListener(IWebTitleChange titleListener) {
        this.titleListener = titleListener;
    }

    public IWebTitleChange getTitleListener() {
        return this.titleListener;
    }
}
