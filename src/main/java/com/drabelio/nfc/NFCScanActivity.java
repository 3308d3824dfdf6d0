/*
 * Runs a screen that reads an identity chip over NFC with a BAC key built from the document
 * number, birth date and expiry date in the current bio app's JSON config. It then packs what was
 * read into a compressed blob and uploads it. onCreate resolves the config, starts a
 * once-per-second icon blink and applies the stored locale. It also prepares foreground dispatch
 * for IsoDep, NfcA and NfcB tags and registers one upload callback. onResume and onPause switch
 * dispatch on and off, so a tapped tag arrives in onNewIntent. There an NfcReadTask runs, and its
 * result codes drive the UI and, on success, uploadCardInfo. The upload callback either broadcasts
 * the result, offers a retry, or shows a system error; the response field is kept so a retry
 * resends the same data.
 */
package com.drabelio.nfc;

import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.api.BioResponse;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.service.BioUploadCallBack;
import com.alipay.mobile.security.bio.service.BioUploadItem;
import com.alipay.mobile.security.bio.service.BioUploadResult;
import com.alipay.mobile.security.bio.service.BioUploadService;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.bio.workspace.BioFragmentContainer;
import com.alipay.mobile.security.bio.workspace.BioFragmentResponse;
import com.alipay.zoloz.config.ConfigCenter;
import com.alipay.zoloz.toyger.blob.BlobManager;
import com.alipay.zoloz.toyger.blob.model.BlobElem;
import com.alipay.zoloz.toyger.blob.model.Meta;
import com.alipay.zoloz.toyger.nfc.NFCBlobManager;
import com.alipay.zoloz.toyger.upload.UploadContent;
import com.alipay.zoloz.utils.AppUtils;
import com.ap.drabelio.hot.reload.ViewLoadService;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.drabelio.builder.R;
import com.drabelio.builder.bac.BacKey;
import com.drabelio.builder.nfc.EventTracker;
import com.drabelio.builder.nfc.NfcEventLogger;
import com.drabelio.builder.reader.NfcReadTask;
import com.drabelio.builder.reader.ReadCallback;
import com.drabelio.builder.upload.NfcUploader;
import com.drabelio.builder.upload.UploadClient;
import com.drabelio.nfc.api.BacData;
import com.drabelio.nfc.api.ParamCheckUtil;
import com.drabelio.nfc.api.ZLZConstants;
import com.drabelio.nfc.api.ZLZNfcResponse;
import com.drabelio.nfc.api.ZNFCCode;
import com.drabelio.nfc.sdk.ViewLoadServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import drabelio.ap.com.toolkit.R2;
import drabelio.ap.com.toolkit.ui.DialogHelper;

/**
 * Relies on the inherited mBioAppDescription, mLocalBroadcastManager, sendResponse and
 * sendResponseWithSubcode members of the bio fragment container to identify the app and return
 * results.
 */
public class NFCScanActivity extends BioFragmentContainer {

    private static final String TAG = "ZLZNFC";
    TextView titleView;
    TextView hintView;
    View cancelView;
    ProgressBar progressBar;
    ImageView iconView;

    /**
     * Shows the alerts and the upload progress dialog; showSystemError does nothing while it is
     * null or already showing a dialog.
     */
    protected DialogHelper dialogHelper;

    /**
     * Null on devices without NFC, which onCreate treats as unsupported; onResume and onPause
     * check for null before touching dispatch.
     */
    private NfcAdapter nfcAdapter;

    /**
     * Relaunches this same activity single-top so that discovered tags are delivered to
     * onNewIntent; built only when the adapter exists and is enabled.
     */
    private PendingIntent pendingIntent;

    /**
     * Passed with techLists to enableForegroundDispatch; only the TECH_DISCOVERED action is
     * matched.
     */
    private IntentFilter[] intentFilters;

    /**
     * Each inner array holds one technology, and the outer entries are alternatives, so a tag
     * offering any one of IsoDep, NfcA or NfcB is dispatched here.
     */
    private String[][] techLists;
    /**
     * Kept so onDestroy can cancel a read that is still in progress.
     */
    private NfcReadTask readTask;
    /**
     * Created only when the read callback reports code 2, so it may still be null at destroy time.
     */
    ObjectAnimator progressAnimator;

    /**
     * Set in onCreate; every logged end result reports the time elapsed since this moment.
     */
    private long startTime;

    /**
     * Built from the stored ekycId; besides logging, its startTime field is reused to time the
     * upload and its tracker may be null.
     */
    NfcEventLogger reporter;

    /**
     * Supplies the upload client whose upload service sends the packed blob.
     */
    NfcUploader uploader;

    /**
     * Set only when a read succeeds; the network-error retry resends this same response.
     */
    ZLZNfcResponse response;

    private String docType;

    /**
     * Parsed from the app config; holds the three BAC fields plus the optional card image and
     * document type.
     */
    BacData bacData;

    /**
     * Counts blink ticks: odd ticks show the prepare image and even ticks the reading image.
     */
    int frameCount = 0;

    /**
     * Moves the three SECURITY_* entries out of the caller's map under short keys, mutating
     * cardInfo. For example, a map holding SECURITY_SOD and SECURITY_DG1 yields {sod, dg1} and
     * loses both keys, so they are not serialized again into personInfo.
     */
    private static HashMap extractSecurity(Map cardInfo) {
        HashMap result = new HashMap();
        String sod = (String) cardInfo.remove("SECURITY_SOD");
        if (sod != null) result.put("sod", sod);
        String dg1 = (String) cardInfo.remove("SECURITY_DG1");
        if (dg1 != null) result.put("dg1", dg1);
        String dg2 = (String) cardInfo.remove("SECURITY_DG2");
        if (dg2 != null) result.put("dg2", dg2);
        // Null rather than an empty map, so uploadCardInfo's null check leaves out the security
        // blob.
        if (result.isEmpty()) return null;

        return result;
    }

    /**
     * Logs CANCEL with the elapsed time and pushes queued event logs before finishing with the
     * CANCEL product code.
     */
    private void cancelScan() {
        if (reporter != null) {
            reporter.logEndResult("CANCEL", System.currentTimeMillis() - startTime);
        }
        NfcEventLogger.triggerUpload(NFCScanActivity.this);
        finishWithCode(ZLZConstants.CANCEL);
    }

    /**
     * Maps the product code to a ZNFCCode and returns it through sendResponseWithSubcode. CANCEL
     * is sent with the fixed code 202 and its own subcode and message, while every other code uses
     * the code stored in the enum. The outcome name is then logged before finish.
     */
    private void finishWithCode(int productResultCode) {
        ZNFCCode ret = ZNFCCode.getCode(productResultCode);
        if (ret == ZNFCCode.CANCEL) {
            sendResponseWithSubcode(202, ret.subCode, ret.message);
            if (reporter != null) {
                reporter.logEndResult("CANCEL", System.currentTimeMillis() - startTime);
            }
        } else {
            sendResponseWithSubcode(ret.code, ret.subCode, ret.message);
            if (reporter != null) {
                reporter.logEndResult(ret.name(), System.currentTimeMillis() - startTime);
            }
        }
        finish();
    }

    /**
     * Waits 800 ms so the failure title, hint and icon set just before stay on screen before the
     * activity ends.
     */
    private void finishDelayed(final int productResultCode) {
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithCode(productResultCode);
            }
        }, 800);
    }

    /**
     * Wraps the upload result's subcode and message in a BioResponse with result 500 and the app
     * tag. It serializes that response to JSON in the intent extra and sends it through the local
     * broadcast manager, which is how callers receive the outcome after an upload.
     */
    private void sendCallback(BioUploadResult result) {
        BioResponse response = new BioResponse();
        response.subCode = result.subCode;
        response.subMsg = result.subMsg;
        response.setResultMessage(result.subMsg);
        response.setResult(500);
        response.setTag(mBioAppDescription.getTag());
        Intent toyCallback = new Intent("com.drabelio.mobile.security.bio.action.callback");
        Bundle bundle = new Bundle();

        bundle.putString("com.drabelio.mobile.security.bio.action.intent.rev", JSON.toJSONString(response));
        toyCallback.putExtras(bundle);
        mLocalBroadcastManager.sendBroadcast(toyCallback);
    }

    /**
     * The subcode is appended to the message only in debug builds. Retry shows the progress dialog
     * and uploads the stored response again, while exit finishes with the network-error code; both
     * choices are logged with 1 or 0.
     */
    private void handleNetworkError(final String errorSubCode) {
        Log.d(TAG, "handleNetWorkError: ");
        String message;
        if (AppUtils.isDebug(this)) {
            message = R2.string.network_error_msg() + " " + errorSubCode;
        } else {
            message = R2.string.network_error_msg();
        }
        reporter.logAlertAppear(message);
        dialogHelper.alert(R2.string.network_error_title(), message, R2.string.network_error_retry(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reporter.logAlertChoice("network_error", Integer.toString(1));

                dialogHelper.showProgressDialog("", false, null, true);
                uploadCardInfo(response);
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
        }, R2.string.network_error_exit(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reporter.logAlertChoice("network_error", Integer.toString(0));

                finishWithCode(ZNFCCode.NETWORK_ERROR.code);
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
        });
    }

    /**
     * Keys left out of the personInfo blob; a set, so repeated adds of FACE_IMAGE keep a single
     * entry.
     */
    HashSet<String> excludedKeys = new HashSet<>();

    /**
     * Copies every entry whose key is not excluded into a new map and leaves the input untouched.
     * For example, {NAME: a, FACE_IMAGE: b} becomes {NAME: a}, because the face image travels as
     * its own blob.
     */
    final HashMap<String,String> filterCardInfo(Map<String,String> cardInfo) {
        excludedKeys.add("FACE_IMAGE");
        HashMap<String,String> result = new HashMap<>();
        for (Map.Entry<String,String> entry : cardInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!excludedKeys.contains(key)) {
                result.put(key,value);
            }
        }
        return result;
    }

    /**
     * Builds typed blob elements: face image bytes, filtered person data as JSON, the optional
     * card image and the optional security map. They are packed with gzip and the config center's
     * RSA public key and queued on the upload service. The result comes back later through the
     * callback registered in onCreate.
     */
    private void uploadCardInfo(ZLZNfcResponse response) {
        dialogHelper.showProgressDialog("", false, null, true);
        List<BlobElem> blobElems = new ArrayList<>();

        BlobElem faceImage = new BlobElem();
        faceImage.type = "znfc";
        // Expects cardInfo to hold FACE_IMAGE as base64 without line wraps.
        faceImage.content = Base64.decode(response.cardInfo.get("FACE_IMAGE"), Base64.NO_WRAP);
        faceImage.subType = "faceImage";
        blobElems.add(faceImage);

        BlobElem personInfo = new BlobElem();
        personInfo.type = "znfc";
        personInfo.content = JSON.toJSONString(filterCardInfo(response.cardInfo)).getBytes();
        personInfo.subType = "personInfo";
        blobElems.add(personInfo);

        // The card image blob is added only when the config supplied a non-empty base64 card
        // image.
        if (!TextUtils.isEmpty(bacData.cardImage)) {
            BlobElem cardImage = new BlobElem();
            cardImage.type = "znfc";
            cardImage.content = Base64.decode(bacData.cardImage, Base64.NO_WRAP);
            cardImage.subType = "cardImage";
            blobElems.add(cardImage);
        } else {
            BioLog.d(TAG, "cardImage is empty.");
        }

        if (response.security != null && !response.security.isEmpty()) {
            BlobElem security = new BlobElem();
            security.type = "znfc";
            security.content = JSON.toJSONString(response.security).getBytes();
            security.subType = "security";
            blobElems.add(security);
        }

        // Packs the elements under a znfc meta with an empty extInfo map.
        BlobElem[] elems = blobElems.toArray(new BlobElem[blobElems.size()]);
        NFCBlobManager blobPacker = new NFCBlobManager(BlobManager.COMPRESS_GZIP, ConfigCenter.getInstance().getRSAPublicKey());
        Meta meta = new Meta();
        meta.type = "znfc";
        meta.extInfo = new HashMap<>();
        byte[] content = blobPacker.generateNFCBlob(elems, meta);

        // Read the key and UTF-8 flag only after generateNFCBlob, because they describe the content
        // that generateNFCBlob just produced.
        byte[] key = blobPacker.getKey();
        boolean utf8 = blobPacker.isUTF8();
        UploadClient client = uploader.client;
        // Bundles the packed bytes with the key and UTF-8 flag; the upload item takes its content
        // and contentSig from this bundle.
        UploadContent uploadContent = new UploadContent(content, key, utf8);
        BioUploadItem item = new BioUploadItem();
        item.content = uploadContent.content;
        item.bisToken = mBioAppDescription.getBisToken();
        item.contentSig = uploadContent.contentSig;
        item.isNeedSendResponse = true;
        client.uploadService.upload(item);

        // Resets the reporter's start time so onResponse reports upload duration rather than total
        // scan time.
        reporter.startTime = System.currentTimeMillis();
        HashMap<String, String> payloadInfo = new HashMap<>();
        // Payload size in KiB as a float string, e.g. 3072 bytes gives "3.0".
        payloadInfo.put("payload", String.valueOf(content.length / 1024.0F));
        if (reporter.tracker != null) {
            reporter.tracker.track("uploadStart", payloadInfo);
        }
    }

    /**
     * Shows one acknowledge-only alert. On confirm it sends a BioFragmentResponse carrying the
     * subcode and finishes; a null or empty subCode keeps BioUploadResult's default subcode.
     */
    protected final void showSystemError(final String subCode) {
        if (dialogHelper == null || dialogHelper.isShowing()) {
            return;
        }
        reporter.logAlertAppear(subCode);
        dialogHelper.alert(R2.string.system_error_title(), R2.string.system_error_msg(), R2.string.system_error_got_it(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reporter.logAlertChoice("systemException_error", Integer.toString(1));

                dialog.dismiss();
                BioUploadResult result = new BioUploadResult();
                if (!TextUtils.isEmpty(subCode)) {
                    result.subCode = subCode;
                }
                BioFragmentResponse response = new BioFragmentResponse();
                response.subCode = result.subCode;
                response.subMsg = result.subMsg;
                sendResponse(response);
                finish();
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
        }, null, null);
    }

    /**
     * Lets the default back handling run first, then reports the cancellation and response through
     * cancelScan.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelScan();
    }

    /**
     * Drives the icon blink; cancelled in onDestroy.
     */
    Timer timer;

    /**
     * Cancelled as soon as the read task reports any result, which stops the blinking.
     */
    TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_hint_view);
        titleView = findViewById(R.id.dialog_content_title);
        hintView = findViewById(R.id.nfc_hint);
        cancelView = findViewById(R.id.cancel);
        progressBar = findViewById(R.id.progress_bar_h);
        iconView = findViewById(R.id.nfc_icon);
        dialogHelper = new DialogHelper(this);
        // Locks portrait on every API level except 26.
        if (Build.VERSION.SDK_INT != 26) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Resolves the app description from the tag in the intent and parses its config into
        // bacData. The BAC fields must pass ParamCheckUtil, or the activity finishes with
        // FAIL_PARAM.
        if (null != getIntent()) {
            String appTag = getIntent().getStringExtra("com.drabelio.mobile.security.bio.action.intent.app");
            BioLog.d(TAG, "onCreate: mAppTag " + appTag);
            if (null == BioServiceManager.getCurrentInstance()) {
                BioLog.e(TAG, "onCreate: FAIL_MAYBE_DOUBLE_CLICK, internal error ");
                return;
            }
            BioAppManager appManager = BioServiceManager.getCurrentInstance().getBioService(BioAppManager.class);
            if (null == appManager) {
                BioLog.e(TAG, "onCreate: FAIL_MAYBE_DOUBLE_CLICK, internal error ");
                return;
            }
            mBioAppDescription = appManager.getBioAppDescription(appTag);
            if (null == mBioAppDescription || null == mBioAppDescription.getCfg()) {
                BioLog.e(TAG, "onCreate: FAIL_MAYBE_CONFIG_NULL, will not occur error ");
                return;
            }
            bacData = JSON.parseObject(mBioAppDescription.getCfg(), BacData.class);

            if (null == bacData) {
                BioLog.e(TAG, "onCreate: FAIL_PARAM, will not occur error ");
                return;
            }
            if (!ParamCheckUtil.checkParam(bacData.documentNumber, bacData.dateOfBirth, bacData.dateOfExpiry)) {
                BioLog.d(TAG, "onCreate: mBacData check failed");
                finishWithCode(ZLZConstants.FAIL_PARAM);
                return;
            }
        }

        // Ticks immediately and then every 1000 ms; each tick posts to the UI thread because
        // TimerTask runs on the timer's own thread.
        timer = new Timer();
        frameCount = 0;
        if(timerTask == null){
            // Alternates the NFC icon every second until a tag is read.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frameCount++;
                            if (frameCount % 2 == 1) {
                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.znfc_prepare));
                            } else {
                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.znfc_reading));
                            }
                        }
                    });
                }
            };
        }
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
        // The cancel button ends the scan the same way as back.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelScan();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        startTime = System.currentTimeMillis();
        // Registers EventTracker under its class name with the bio service manager before the
        // event logger is created.
        BioServiceManager.getCurrentInstance().putBioService(EventTracker.class.getName(), EventTracker.class);
        // ekycId, configPath and locale come from default shared preferences, and locale falls
        // back to en-US.
        String ekycId = PreferenceManager.getDefaultSharedPreferences(this).getString("ekycId", "");
        reporter = new NfcEventLogger(ekycId);
        String configPath = PreferenceManager.getDefaultSharedPreferences(this).getString("configPath", "");
        String locale = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", "en-US");
        // "en-US" gives Locale("en", "US") and "en-" gives Locale("en"), while "zh-Hans-CN" splits
        // into three parts and keeps the current first locale. Any exception is logged and leaves
        // the configuration unchanged.
        if (locale != null) {
            try {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                Locale localeObj;
                if (locale.contains("-")) {
                    String[] splits = locale.split("-");
                    if (splits.length == 2) {
                        localeObj = new Locale(splits[0], splits[1]);
                    } else if (splits.length == 1) {
                        localeObj = new Locale(splits[0]);
                    } else {
                        localeObj = getResources().getConfiguration().getLocales().get(0);
                    }
                } else {
                    localeObj = new Locale(locale);
                }

                configuration.setLocale(localeObj);
                // Applies the locale to the base context's resources so later string lookups use
                // it.
                getBaseContext().getResources().updateConfiguration(configuration, resources.getDisplayMetrics());
            } catch (Exception e) {
                BioLog.e(e);
            }
        }
        // Reports the scan start with the BAC fields, ekycId, configPath and locale, but only when
        // the logger has a tracker.
        if (reporter.tracker != null) {
            HashMap<String, String> startInfo = new HashMap<>();
            startInfo.put("dateOfBirth", bacData.dateOfBirth);
            startInfo.put("dateOfExpirty", bacData.dateOfExpiry);
            startInfo.put("documentNumber", bacData.documentNumber);
            startInfo.put("ekycId", reporter.ekycId);
            startInfo.put("configPath", configPath);
            startInfo.put("locale", locale);
            reporter.tracker.track("startNFC", startInfo);
        }
        titleView.setText(ViewLoadServiceLocator.NfcTextResources.getStartReadTitle());
        hintView.setText(ViewLoadServiceLocator.NfcTextResources.getStartReadSubTitle());

        // No adapter ends with the unsupported-device code. An enabled adapter gets its dispatch
        // parts built. A disabled one opens NFC settings and finishes with FAIL_NFC_PERMISSION.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

        if (nfcAdapter == null) {
            ViewLoadService viewLoadService = ViewLoadServiceLocator.getViewLoadService();
            // Uses the view load service's text when available, otherwise a fixed English message.
            Toast.makeText(this,
                    viewLoadService == null ? "the device not support nfc." : viewLoadService.getString("znfc_device_not_support", R.string.znfc_device_not_support),
                    Toast.LENGTH_SHORT).show();
            finishWithCode(ZLZConstants.FAIL_NFC_DEVICE_NOT_SUPPORT);
        } else if (nfcAdapter.isEnabled()) {
            // Android 12+ requires an explicit mutability flag on PendingIntents.
            int flag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Mutable, because the NFC service adds the tag extras to this intent when it
                // fires.
                flag = PendingIntent.FLAG_MUTABLE;
            }

            // Single-top makes a tag delivered while this activity is on top reach onNewIntent
            // instead of starting a new instance.
            Intent scanIntent = new Intent(this, NFCScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The auto-track hooks run before and after getActivity with the same arguments.
            PushAutoTrackHelper.hookIntentGetActivity(this, 0, scanIntent, flag);
            pendingIntent = PendingIntent.getActivity(this, 0, scanIntent, flag);
            PushAutoTrackHelper.hookPendingIntentGetActivity(pendingIntent, this, 0, scanIntent, flag);

            intentFilters = new IntentFilter[]{new IntentFilter(
                    NfcAdapter.ACTION_TECH_DISCOVERED)};

            techLists = new String[][]{new String[]{IsoDep.class.getName()}, new String[]{
                    NfcA.class.getName()}, new String[]{NfcB.class.getName()}};
        } else {
            Intent setNfc = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(setNfc);
            finishWithCode(ZLZConstants.FAIL_NFC_PERMISSION);
        }
        uploader = new NfcUploader(BioServiceManager.getCurrentInstance(), mBioAppDescription);
        BioUploadService bioUploadService = BioServiceManager.getCurrentInstance().getBioService(BioUploadService.class);
        // Clears earlier callbacks before adding this one, so only this activity's handler
        // receives upload results.
        bioUploadService.clearUp();
        bioUploadService.addCallBack(new BioUploadCallBack() {
            @Override
            public boolean onResponse(final BioUploadResult result) {
                // Reports uploadEnd with the JSON result and time since reporter.startTime, closes
                // the progress dialog, then branches on the product return code; the handler
                // returns false.
                BioLog.d(TAG, "onResponse: " + result.productRetCode);
                String uploadResult = JSON.toJSONString(result);
                HashMap<String, String> uploadInfo = new HashMap<>();
                uploadInfo.put("uploadResult", uploadResult);
                uploadInfo.put("uploadTime", String.valueOf(System.currentTimeMillis() - reporter.startTime));
                if (reporter.tracker != null) {
                    reporter.tracker.track("uploadEnd", uploadInfo);
                }
                if (dialogHelper != null) {
                    dialogHelper.dismissDialog();
                }
                switch (result.productRetCode) {
                    // After 800 ms, broadcasts the result and finishes.
                    case 1001:
                        hintView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dialogHelper != null) {
                                    dialogHelper.dismissDialog();
                                }
                                sendCallback(result);
                                finish();
                            }
                        }, 800);
                        break;
                    // Network and server errors offer a retry, with subMsg passed as the detail
                    // shown in debug builds.
                    case BioUploadResult.NETWORK_ERROR:
                    case BioUploadResult.SERVER_ERROR:
                        handleNetworkError(result.subMsg);
                        break;
                    // Any other code shows the system error alert with the result's subcode.
                    default:
                        showSystemError(result.subCode);
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a read that is still running, the icon timer and the progress animation, so none
        // touches views after destroy.
        if (readTask != null) {
            readTask.cancel(true);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }

    /**
     * Each precondition failure (no extras, wrong action, no tag, no IsoDep support) is logged and
     * toasted, then returns, leaving the screen waiting for another tap.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (null == intent || null == intent.getExtras()) {
            reporter.logBacData(bacData, "intent is null");
            Toast.makeText(this, "intent is null.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            reporter.logBacData(bacData, "intent.getAction error : " + intent.getAction());
            Toast.makeText(this, "intent.getAction error : " + intent.getAction(), Toast.LENGTH_SHORT).show();
            return;
        }

        reporter.logBacData(bacData, "onNewIntent");

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tag == null) {
            Toast.makeText(this, "tag is null.", Toast.LENGTH_SHORT).show();
            reporter.logBacData(bacData, "tag is null");
            return;
        }
        // Switches to the reading texts and shows the progress bar as soon as a tag is present.
        titleView.setText(ViewLoadServiceLocator.NfcTextResources.getReadingTitle());
        hintView.setText(ViewLoadServiceLocator.NfcTextResources.getReadingSubTitle());
        progressBar.setVisibility(View.VISIBLE);
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            reporter.logBacData(bacData, "isoDep is null");
            Toast.makeText(this, "isoDep is null.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds the access key from the three fields checked in onCreate.
        BacKey bacKey = new BacKey(bacData.documentNumber, bacData.dateOfBirth, bacData.dateOfExpiry);
        BioLog.d(TAG, "mDocType: " + bacData.docType);
        docType = bacData.docType;
        // The callback can arrive off the UI thread, so it stops the blink timer and posts all
        // view changes with runOnUiThread; result codes not listed below change nothing.
        readTask = new NfcReadTask(isoDep, bacKey, reporter, new ReadCallback() {
            @Override
            public void onResult(final int resultCode, final HashMap cardInfo) {
                if (timerTask != null) {
                    timerTask.cancel();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (resultCode) {
                            // Code 1 returns the screen to the start texts with the prepare icon
                            // and a hidden progress bar.
                            case 1:
                                titleView.setText(ViewLoadServiceLocator.NfcTextResources.getStartReadTitle());
                                hintView.setText(ViewLoadServiceLocator.NfcTextResources.getStartReadSubTitle());
                                progressBar.setVisibility(View.INVISIBLE);
                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.znfc_prepare));

                                break;
                            // Code 2 shows the reading state and animates progress from 0 to 90
                            // over 6000 ms with acceleration and deceleration.
                            case 2:
                                titleView.setText(ViewLoadServiceLocator.NfcTextResources.getReadingTitle());
                                hintView.setText(ViewLoadServiceLocator.NfcTextResources.getReadingSubTitle());
                                progressBar.setVisibility(View.VISIBLE);
                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.znfc_reading));
                                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 90);
                                progressAnimator.setDuration(6000);
                                progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                                progressAnimator.start();
                                break;
                            // Code 3 pushes event logs, shows the success state, hides cancel, and
                            // builds a SUCCESS response from cardInfo. The security entries are
                            // extracted before upload so they leave cardInfo before personInfo is
                            // built.
                            case 3:
                                NfcEventLogger.triggerUpload(NFCScanActivity.this);

                                ViewLoadService viewLoadService = ViewLoadServiceLocator.getViewLoadService();
                                titleView.setText(viewLoadService == null ? "Scan Success!" : viewLoadService.getString("znfc_readed_success_title", R.string.znfc_readed_success_title));
                                ViewLoadService hintLoadService = ViewLoadServiceLocator.getViewLoadService();
                                hintView.setText(hintLoadService == null ? "Congratulations, scanning succeeded" : hintLoadService.getString("znfc_readed_success_sub_title", R.string.znfc_readed_success_sub_title));
                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.znfc_success));
                                progressBar.setVisibility(View.INVISIBLE);
                                cancelView.setVisibility(View.INVISIBLE);
                                response = new ZLZNfcResponse();
                                response.retCode = ZLZConstants.SUCCESS;
                                response.cardInfo = cardInfo;

                                response.security = extractSecurity(cardInfo);
                                uploadCardInfo(response);
                                break;
                            // An invalid key or read error pushes event logs, shows the failure
                            // state, and finishes 800 ms later with that same code.
                            case ZLZConstants.FAIL_INVALIDKEY:
                            case ZLZConstants.FAIL_READ_ERROR:
                                NfcEventLogger.triggerUpload(NFCScanActivity.this);

                                ViewLoadService failTitleLoadService = ViewLoadServiceLocator.getViewLoadService();
                                titleView.setText(failTitleLoadService == null ? "Scan Fail" : failTitleLoadService.getString("znfc_readed_fail_title", R.string.znfc_readed_fail_title));
                                ViewLoadService failHintLoadService = ViewLoadServiceLocator.getViewLoadService();
                                hintView.setText(failHintLoadService == null ? "Sorry, scanning failed, please try again" : failHintLoadService.getString("znfc_readed_fail_sub_title", R.string.znfc_readed_fail_sub_title));
                                progressBar.setVisibility(View.INVISIBLE);
                                cancelView.setVisibility(View.INVISIBLE);
                                iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.znfc_fail));
                                finishDelayed(resultCode);
                                break;
                        }
                    }
                });
            }
        });
        // Starts the read once the callback and key are set up.
        readTask.execute();

    }

    /**
     * Foreground dispatch is active only between onResume and onPause, so tags reach this activity
     * only while it is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BioLog.i(TAG, "onPause");
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BioLog.d(TAG, "onResume: ");
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
