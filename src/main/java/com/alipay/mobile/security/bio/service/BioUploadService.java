/*
 * Sends packed results to the server and fans the answer out. upload captures the current URL and
 * queues post on a background thread. The result returns through a main-looper Handler to
 * onResponse, which calls every registered callback. post turns every I/O or runtime failure into
 * a result, so listeners hear back even when the request fails. Callbacks stay registered until
 * clearUp.
 */
package com.alipay.mobile.security.bio.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.utils.BioLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts upload items as JSON to the remote URL on a background thread and hands the server's
 * answer to every callback on the main thread. A failed connection is answered with
 * NETWORK_ERROR, an answer that is not a result with SERVER_ERROR.
 */
public class BioUploadService {

    private static final String TAG = "BioUploadService";

    /**
     * Guarded by this. onResponse copies the list under the lock before it calls out.
     */
    private final List<BioUploadCallBack> mCallBacks = new ArrayList<>();

    /**
     * A single thread, so uploads run one at a time in the order upload was called.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Delivers results on the main thread, so callbacks may touch views.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private String mRemoteUrl;

    public BioUploadService(Context context) {
    }

    public void setRemoteUrl(String remoteUrl) {
        mRemoteUrl = remoteUrl;
    }

    public synchronized void addCallBack(BioUploadCallBack callBack) {
        mCallBacks.add(callBack);
    }

    public synchronized void clearUp() {
        mCallBacks.clear();
    }

    public void upload(final BioUploadItem item) {
        // Read here, on the caller's thread, so a later setRemoteUrl does not redirect an upload
        // that is already queued.
        final String url = mRemoteUrl;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final BioUploadResult result = post(url, item);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(result);
                    }
                });
            }
        });
    }

    private void onResponse(BioUploadResult result) {
        List<BioUploadCallBack> callBacks;
        synchronized (this) {
            // The snapshot lets a callback call addCallBack or clearUp during delivery without a
            // ConcurrentModificationException. Such changes take effect from the next answer.
            callBacks = new ArrayList<>(mCallBacks);
        }
        for (BioUploadCallBack callBack : callBacks) {
            callBack.onResponse(result);
        }
    }

    private static BioUploadResult post(String url, BioUploadItem item) {
        JSONObject request = new JSONObject();
        request.put("bisToken", item.bisToken);
        request.put("contentSig", item.contentSig);
        // NO_WRAP keeps the Base64 on one line, with no newlines inside the JSON string.
        request.put("content", Base64.encodeToString(item.content, Base64.NO_WRAP));
        request.put("isNeedSendResponse", item.isNeedSendResponse);
        BioUploadResult result = new BioUploadResult();
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 10 s to connect and 20 s for the answer. A timeout lands in the catch
            // below as NETWORK_ERROR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Below 400 the body comes from getInputStream. From 400 on it comes from
            // getErrorStream, which can be null; a null stream is read as "".
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            answer = in == null ? "" : readAll(in);
            connection.disconnect();
            // Any status other than 200 ends here, even 201 or 204. For example, 500 gives
            // SERVER_ERROR with subMsg "HTTP 500" and the default subCode.
            if (status != HttpURLConnection.HTTP_OK) {
                result.productRetCode = BioUploadResult.SERVER_ERROR;
                result.subMsg = "HTTP " + status;
                return result;
            }
        } catch (IOException | RuntimeException e) {
            BioLog.w(TAG, e);
            result.productRetCode = BioUploadResult.NETWORK_ERROR;
            result.subCode = "NETWORK_ERROR";
            // String.valueOf turns a missing message into the text "null" instead of leaving
            // subMsg null.
            result.subMsg = String.valueOf(e.getMessage());
            return result;
        }
        try {
            BioUploadResult parsed = JSON.parseObject(answer, BioUploadResult.class);
            // A code of 0 means the answer carried no productRetCode, for example "{}". Such an
            // answer is treated like unparsable text.
            if (parsed != null && parsed.productRetCode != 0) {
                return parsed;
            }
        } catch (RuntimeException e) {
            BioLog.w(TAG, e);
        }
        result.productRetCode = BioUploadResult.SERVER_ERROR;
        result.subMsg = "unreadable answer";
        return result;
    }

    /**
     * Reads in 4 KB chunks until end of stream, closes the stream, and decodes the collected bytes
     * as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
