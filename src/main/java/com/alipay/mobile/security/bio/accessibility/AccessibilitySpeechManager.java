/*
 * Speaks accessibility announcements through TextToSpeech, as one shared instance, while the
 * system's touch exploration is on. Callers go through speak or sayHello, and addToQueue ranks and
 * prunes a priority queue. playNextSpeech runs on a private HandlerThread and hands one utterance
 * at a time to the engine. Each finish, stop or error callback runs onSpeechCompleted, which
 * clears mCurrentSpeech and posts the next play, so the queue drains as a chain. Until the welcome
 * utterance completes, a delegate on the host view exposes only one virtual child to hold focus.
 * Expected order is getInstance, init, speaking, and finally deleteInstance or release.
 */
package com.alipay.mobile.security.bio.accessibility;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.bio.utils.StringUtil;
import com.alipay.zoloz.utils.AppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 无障碍播音管理器
 * 负责管理 SpeechQueue、播音生命周期和状态判断
 */
public class AccessibilitySpeechManager {
    private static final String TAG = "AccessibilitySpeechManager";
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AccessibilitySpeechManager sInstance;
    /**
     * Utterance id that marks the welcome message; onSpeechCompleted keys the welcome flow,
     * isSaidHello and the node-provider switch on it.
     */
    private static final String uttid_hello = "hello";
    private Context mContext;
    AccessibilityManager mAccessibilityManager;
    private View mAccessibilityHost;


    /**
     * Id of the single virtual child exposed before the welcome completes; View.NO_ID is the host
     * node itself.
     */
    private static final int VIRTUAL_VIEW_ID = 1;
    /**
     * Built lazily by the delegate and reset by each registerAccessibilityRoot, so it is reused
     * only for one host.
     */
    private AccessibilityNodeProviderCompat mNodeProvider;
    private ISpeechCallback mCallback;
    
    private PriorityBlockingQueue<SpeechEvent> mSpeechQueue;
    private TextToSpeech mTts;
    /**
     * Event handed to the engine and not yet reported complete; null means idle, and
     * playNextSpeech starts nothing while it is set.
     */
    private SpeechEvent mCurrentSpeech;
    private boolean mIsAccessibilityEnabled = false;
    private boolean mIsTtsInited = false;
    private int mTtsStatus = -2; // TTS初始化状态：-2 表示尚未初始化，否则为 onInit 回调的 status
    private boolean isSaidHello = false; // 标记欢迎语（sayHello）是否已播报完成，用于屏蔽无障碍菜单
    
    private HandlerThread mHandlerThread;
    /**
     * Worker-thread handler; every playNextSpeech run is posted here, so polling and engine
     * hand-off happen one at a time.
     */
    private Handler mHandler;

    private AccessibilitySpeechManager() {
        // 20 is only the initial capacity, since the queue grows; the comparator puts lower
        // priority numbers first and, within a rank, older events first.
        mSpeechQueue = new PriorityBlockingQueue<>(20, new SpeechEvent.PriorityComparator());
    }

    public static AccessibilitySpeechManager getInstance() {
        if (sInstance == null) {
            synchronized (AccessibilitySpeechManager.class) {
                if (sInstance == null) {
                    sInstance = new AccessibilitySpeechManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 删除实例，并调用 release() 释放其资源
     */
    public static void deleteInstance() {
        // The instance is swapped out under the lock and released outside it, so getInstance can
        // already build a fresh one while the engine shuts down.
        AccessibilitySpeechManager instance;
        synchronized (AccessibilitySpeechManager.class) {
            instance = sInstance;
            sInstance = null;
        }
        if (instance != null) {
            instance.release();
        }
    }

    /**
     * 初始化管理器
     * @param context 上下文
     * @param accessibilityHost 无障碍宿主 View
     * @param callback 回调接口
     */
    public void init(Context context, View accessibilityHost,ISpeechCallback callback) {
        if (context == null) {
            BioLog.e(TAG, "Context is null");
            return;
        }
        // The application context is kept so this long-lived singleton holds no Activity.
        mContext = context.getApplicationContext();
        mCallback = callback;
        mAccessibilityHost = accessibilityHost;

        // The handler must exist before TTS starts, because onInit calls playNextSpeech, which
        // does nothing while mHandler is null.
        initHandler();
        checkAccessibilityStatus();
        // With accessibility off, no delegate or engine is set up and speak returns early;
        // recheckAccessibilityStatus can start the engine later.
        if (mIsAccessibilityEnabled) {
            registerAccessibilityRoot(mAccessibilityHost);
            initTts();
        }
    }

    private void initHandler() {
        mHandlerThread = new HandlerThread("AccessibilitySpeechManager");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * 检查无障碍功能是否开启
     */
    public void checkAccessibilityStatus() {
        if (mContext == null) return;
        try {
            mAccessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Both checks must pass: services enabled and touch exploration on. An enabled service
            // without touch exploration counts as off.
            mIsAccessibilityEnabled = mAccessibilityManager != null &&
                    mAccessibilityManager.isEnabled() &&
                    mAccessibilityManager.isTouchExplorationEnabled();
            BioLog.i(TAG, "Accessibility enabled: " + (mIsAccessibilityEnabled));
        } catch (Throwable e) {
            BioLog.e(TAG, "checkAccessibilityStatus error", e);
            mIsAccessibilityEnabled = false;
        }
    }

    /**
     * 是否开启了无障碍功能
     */
    public boolean isAccessibilityEnabled() {
        return mIsAccessibilityEnabled;
    }

    /**
     * 是否已经播报过欢迎语（sayHello）。为 true 时可不再隐藏无障碍节点，恢复正常。
     */
    public boolean isSaidHello() {
        return isSaidHello;
    }

    /**
     * 根据当前开关状态刷新 TTS：开启且未就绪则初始化，关闭则不主动初始化。
     */
    public void recheckAccessibilityStatus() {
        checkAccessibilityStatus();
        // initTts builds nothing while an engine object exists, so after a failed onInit this does
        // not retry until release clears mTts.
        if (mIsAccessibilityEnabled && !isTtsPrepared()) {
            initTts();
        }
    }

    /**
     * Both parts are needed because onInit sets mIsTtsInited even on failure; -2 or an error
     * status keeps this false.
     */
    private boolean isTtsPrepared() {
        return mIsTtsInited && mTtsStatus == TextToSpeech.SUCCESS;
    }

    private void initTts() {
        if (mTts == null && mContext != null) {
            Locale locale = getSystemLocale();
            mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Set even when status is not SUCCESS. initTts builds no new engine until
                    // release() drops this one, and isTtsPrepared stays false meanwhile.
                    mIsTtsInited = true;
                    mTtsStatus = status;
                    if (status == TextToSpeech.SUCCESS) {
                        // Speech setup continues whatever setLanguage returns; unsupported or
                        // missing-data results are only logged.
                        int result = mTts.setLanguage(locale);
                        BioLog.w(TAG, "TTS setLanguage result: " + result + ", locale: " + locale);
                        // 检查语言设置结果：result < TextToSpeech.LANG_AVAILABLE 表示语言不可用或设置失败
                        if (result < TextToSpeech.LANG_AVAILABLE) {
                            if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                BioLog.w(TAG, "TTS language not supported: " + locale);
                            } else if (result == TextToSpeech.LANG_MISSING_DATA) {
                                BioLog.w(TAG, "TTS language data missing: " + locale);
                            }
                        }
                        mTts.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        // All three terminal callbacks go to onSpeechCompleted, so the chain moves
                        // on whether an utterance finishes, is stopped or fails.
                        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                BioLog.d(TAG, "onStart: " + utteranceId);
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                BioLog.d(TAG, "onDone: " + utteranceId);
                                onSpeechCompleted(utteranceId);
                            }

                            @Override
                            public void onStop(String utteranceId, boolean interrupted) {
                                BioLog.d(TAG, "onStop: " + utteranceId + ", interrupted: " + interrupted);
                                super.onStop(utteranceId, interrupted);
                                onSpeechCompleted(utteranceId);
                            }

                            @Override
                            public void onError(String utteranceId) {
                                BioLog.e(TAG, "TTS error: " + utteranceId);
                                onSpeechCompleted(utteranceId);
                            }
                        });
                        BioLog.i(TAG, "TTS initialized successfully");
                        // Before the welcome, start draining the queue, where a sayHello event may
                        // already wait. Otherwise replay the welcome completion, which notifies
                        // the host and callback again and then plays the next event.
                        if(!isSaidHello){
                            playNextSpeech();
                        }else{
                            onSpeechCompleted(uttid_hello);
                        }

                    } else {
                        BioLog.e(TAG, "TTS init failed, status: " + status);
                    }
                }
            });
        }
    }

    /**
     * 获取用于 TTS 播报的语言区域
     */
    private Locale getSystemLocale() {
        return AppUtils.getHummerLocale(mContext);
    }

    /**
     * 播报欢迎语，只在尚未播报过欢迎语时生效；内容为空或已在队列中时不播报
     *
     * @param content 欢迎语内容
     */
    public void sayHello(String content) {
        // After the welcome has completed once, later calls are ignored.
        if (isSaidHello) {
            return;
        }

        BioLog.i(TAG, "sayHello:" + content);
        if (StringUtil.isNullorEmpty(content)) {
            return;

        }if(isContentInQueue(content,SpeechEvent.TYPE_ALERT)) {
            return;
        }

        // Alert rank 0 makes addToQueue interrupt the current utterance and empty the queue, so
        // the welcome goes next.
        speakWithUtteranceId(mAccessibilityHost, SpeechEvent.TYPE_ALERT, content,uttid_hello);
    }

    /**
     * 播放语音事件
     * @param host 发送事件的 View（可为 null，用于 addToQueue 构造 SpeechEvent）
     * @param eventType 事件类型
     * @param content 播报内容
     * @param utteranceId 自定义 utteranceId
     */
    private void speakWithUtteranceId(View host,String eventType, CharSequence content, String utteranceId) {
        BioLog.i(TAG, "speakWithUtteranceId: " + eventType + ", content: " + content + ", utteranceId: " + utteranceId);
        // Unlike speak, this path does not wait for the welcome, since it queues the welcome
        // itself.
        if (!mIsAccessibilityEnabled || mContext == null || content == null || content.length() == 0) {
            return;
        }
        int priority = getPriority(eventType);
        SpeechEvent event = new SpeechEvent(host, eventType, content, priority, utteranceId);
        addToQueue(event);

    }
    /**
     * 检查内容是否已经在队列中
     * @param content 播报内容
     * @param eventType 事件类型
     * @return 如果内容已经在队列中（包括正在播报的内容），返回 true，否则返回 false
     */
    public boolean isContentInQueue(CharSequence content, String eventType) {
        // Lower numbers rank higher. Example: the text is queued as an operation guide (1); a new
        // alert (0) gives 1 <= 0 false, so it is not a duplicate; a new processing event (2) gives
        // 1 <= 2, so it is.
        int newPriority = getPriority(eventType);
        
        // 检查当前正在播放的语音（mCurrentSpeech）
        if (mCurrentSpeech != null) {
            if (StringUtil.equals(content.toString(), mCurrentSpeech.getContent().toString())) {
                if (mCurrentSpeech.getPriority() <= newPriority) {
                    // 优先级相同或更高，内容已存在
                    return true;
                }
            }
        }
        
        // 检查播放队列中的语音
        for (SpeechEvent event : mSpeechQueue) {
            if (event.getContent().equals(content)) {
                // 检查优先级比较：如果队列中有相同内容且优先级相同或更高，则不播报
                // 优先级数值越小越重要，所以 event.getPriority() <= newPriority 表示优先级相同或更高
                if (event.getPriority() <= newPriority) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 播放语音事件
     * @param host 发送事件的 View
     * @param eventType 事件类型
     * @param content 播报内容
     */
    public void speak(View host, String eventType, CharSequence content) {
        BioLog.i(TAG, "speak: " + eventType + ", content: " + content);
        if (!mIsAccessibilityEnabled || mContext == null) {
            return;
        }
        if (content == null || content.length() == 0) {
            return;
        }

        int newPriority = getPriority(eventType);
        // Operation-guide and processing events are dropped, not deferred, until the welcome
        // completes; only alerts get through earlier.
        if(newPriority > 0 && !isSaidHello){
            //对于非高优先级的话，必须等sayhello播放完毕之后，才允许播放
            return;
        }
        // This constructor builds the utterance id from the type and the current time.
        SpeechEvent event = new SpeechEvent(host, eventType, content, newPriority);
        addToQueue(event);
    }

    /**
     * Maps alert to 0, operation guide to 1, and any other type, including processing or null, to
     * 2.
     */
    private int getPriority(String eventType) {
        if (SpeechEvent.TYPE_ALERT.equals(eventType)) {
            return 0;
        } else if (SpeechEvent.TYPE_OPERATION_GUIDE.equals(eventType)) {
            return 1;
        } else {
            return 2;
        }
    }

    private void addToQueue(SpeechEvent event) {
        BioLog.d(TAG, "addToQueue: " + event.getEventType() + ", content: " + event.getContent());
        // Rank 0 stops the current utterance and discards everything pending, so the alert becomes
        // the only entry.
        if (event.getPriority() == 0) {
            interruptCurrentSpeech();
            mSpeechQueue.clear();
            mSpeechQueue.offer(event);
        } else if (event.getPriority() == 1) {
            // 删除队列中所有优先级为 1 和 2 的事件，再插入
            Iterator<SpeechEvent> iterator = mSpeechQueue.iterator();
            while (iterator.hasNext()) {
                SpeechEvent next = iterator.next();
                if (next.getPriority() == 1 || next.getPriority() == 2) {
                    iterator.remove();
                }
            }
            mSpeechQueue.offer(event);
        } else if (event.getPriority() == 2) {
            // 直接追加
            mSpeechQueue.offer(event);
        }
        
        // Posted asynchronously; the posted run starts nothing while another event is current.
        playNextSpeech();
    }

    private void interruptCurrentSpeech() {
        BioLog.d(TAG, "interruptCurrentSpeech");
        // An utterance handed to the engine is stopped even before the engine starts speaking it.
        if (mTts != null && mCurrentSpeech != null) {
            // stop() flushes the engine; the old utterance's late onStop is then told apart by id
            // in onSpeechCompleted.
            mTts.stop();
            // Cleared so the next posted playNextSpeech can start the event that caused the
            // interrupt.
            mCurrentSpeech = null;
        }
    }

    private void playNextSpeech() {
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BioLog.d(TAG, "playNextSpeech");
                // Reads the field once, so a concurrent release setting mTts to null does not
                // change the reference used below.
                TextToSpeech speech = mTts;

                // 当前有语音正在播报时不处理. mCurrentSpeech is set from the moment the utterance is
                // handed over, before the engine reports speaking, until its completion callback.
                if (mCurrentSpeech != null) {
                    return;
                }

                // 检查 TTS 是否已初始化且可用
                if (!mIsTtsInited || mTtsStatus != TextToSpeech.SUCCESS) {
                    return;
                }

                // Takes the head: lowest rank number first, then the oldest timestamp.
                SpeechEvent event = mSpeechQueue.poll();
                if (event == null) {
                    mCurrentSpeech = null;
                    return;
                }

                // Set before speak so that a second posted run started before the engine reports
                // progress finds it and returns.
                mCurrentSpeech = event;
                if (speech != null && isTtsPrepared()) {
                    HashMap<String, String> params = new HashMap<>();
                    // The utterance id lets the progress callbacks match this event;
                    // STREAM_ACCESSIBILITY exists only from API 26, hence the version check.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, event.getUtteranceId());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ACCESSIBILITY));
                    }
                    BioLog.d(TAG, "speak: " + event.getContent() + ", params: " + params);
                    // QUEUE_ADD is used because the mCurrentSpeech gate already keeps this class
                    // from handing over a second utterance while one is current.
                    speech.speak(event.getContent().toString(), TextToSpeech.QUEUE_ADD, params);
                }
            }
        });
    }

    private void onSpeechCompleted(String utteranceId) {
        // Counts as welcome completion whether the welcome finished, was stopped or failed.
        if (uttid_hello.equals(utteranceId)) {
            isSaidHello = true;
            final View accessibilityHost = mAccessibilityHost;
            if (accessibilityHost != null) {
                // Posted to the host's UI thread, which owns the view and its accessibility
                // events.
                accessibilityHost.post(new Runnable() {
                    @Override
                    public void run() {
                        // release may have run between the post and this run; it nulls mContext,
                        // and then nothing is sent.
                        if (mContext == null) {
                            return;
                        }
                        // 发送通知给 accessibility delegate 重新构建无障碍节点信息
                        // 因为 sayHello 完成后，应该取消无障碍菜单的隐藏
                        AccessibilityEvent sayHelloCompletedEvent = AccessibilityEvent.obtain(
                                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                        sayHelloCompletedEvent.setPackageName(mContext.getPackageName());
                        // 设置变化类型，标识这是 sayHello 完成事件
                        sayHelloCompletedEvent.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT
                                | AccessibilityEvent.CONTENT_CHANGE_TYPE_CONTENT_DESCRIPTION);
                        accessibilityHost.sendAccessibilityEventUnchecked(sayHelloCompletedEvent);
                        BioLog.d(TAG, "Notified accessibility delegate to rebuild node info after sayHello");
                        if (mCallback != null) {
                            mCallback.onAccessibilityWelcomeAnnounceCompleted();
                        }

                    }


                });

            }
        }else{
            if (mCallback != null) {
                // mCurrentSpeech is read before it is cleared below, so normally it is the event
                // that just finished.
                mCallback.onAccessibilitySpeechCompleted(mCurrentSpeech);
            }
        }
        // A late callback of an interrupted utterance leaves the one that replaced it current.
        if (mCurrentSpeech != null && StringUtil.equals(mCurrentSpeech.getUtteranceId(), utteranceId)) {
            mCurrentSpeech = null;
        }

        // Drives the chain: each completion posts the next poll.
        playNextSpeech();
    }

    public void clearQueue() {
        mSpeechQueue.clear();
    }

    public void stop() {
        interruptCurrentSpeech();
        clearQueue();
        // interruptCurrentSpeech clears mCurrentSpeech only while an engine exists, so it is
        // cleared here in every case.
        mCurrentSpeech = null;
    }

    /**
     * Flags go back to their pre-init values so a later init can build a fresh engine; isSaidHello
     * is kept, and initTts then replays the welcome completion.
     */
    public void release() {
        stop();
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
            mTts = null;
        }
        mIsTtsInited = false;
        mTtsStatus = -2;
        mContext = null;
        mCallback = null;
        mAccessibilityManager = null;
        mAccessibilityHost = null;
        
        if (mHandler != null) {
            // Drops posted playNextSpeech runs that have not started.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mHandlerThread != null) {
            // quitSafely lets messages already due finish before the looper ends.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
        BioLog.i(TAG, "AccessibilitySpeechManager released");
    }

    /**
     * 处理无障碍事件
     * @param event 无障碍事件
     * @return true 表示已处理
     */
    public boolean handleAccessibilityEvent(AccessibilityEvent event) {
        BioLog.i(TAG, "AccessibilitySpeechManager handleAccessibilityEvent: " + event.getEventType());
        // Only logs, and reports every event as handled.
        return true;
    }
    /**
     * The welcome callback runs on the host's UI thread; the per-speech callback runs on the
     * thread that delivers the utterance-progress callbacks.
     */
    public interface ISpeechCallback {
        void onAccessibilityWelcomeAnnounceCompleted();
        void onAccessibilitySpeechCompleted(SpeechEvent currentSpeech);
    }

    /**
     * 为指定 View 注册无障碍委托，使其成为 accessibility root 节点
     * @param view 需要注册为 accessibility root 的 View
     */
    private void registerAccessibilityRoot(View view) {
        // Skipped when accessibility is off, so the host keeps its normal accessibility behaviour.
        if (view == null || !mIsAccessibilityEnabled) {
            return;
        }
        
        // A provider built for an earlier host is not reused for this one.
        mNodeProvider = null;
        // 设置 AccessibilityDelegate，使该 View 成为 accessibility root 节点
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            private String TAG = "registerAccessibilityRoot";

            /**
             * 使用虚拟节点，将 View 本身作为根节点，子节点通过虚拟节点来实现
             */

            @Override
            public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
                // After the welcome, the default provider exposes the real view tree again.
                if (isSaidHello) {
                    return super.getAccessibilityNodeProvider(host);
                }

                if (mNodeProvider == null) {
                    mNodeProvider = new AccessibilityNodeProviderCompat() {
                        @Override
                        public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
                            BioLog.d(TAG, "createAccessibilityNodeInfo: virtualViewId=" + virtualViewId);

                            // The virtual child covers the whole host and takes focus and click
                            // actions, so the screen reader lands on it instead of the real
                            // controls until the welcome ends.
                            if (virtualViewId == VIRTUAL_VIEW_ID) {
                                // 创建一个虚拟子节点，在欢迎语播报完成前承接无障碍焦点
                                AccessibilityNodeInfoCompat info = AccessibilityNodeInfoCompat.obtain(host, virtualViewId);
                                info.setPackageName(host.getContext().getPackageName());
                                info.setClassName(TextView.class.getName());

                                // 设置边界范围
                                info.setBoundsInParent(new Rect(0, 0, host.getWidth(), host.getHeight()));
                                info.setParent(host);


                                if(!isSaidHello){
                                    info.setFocusable(true);
                                    info.setVisibleToUser(true);

                                    // 添加无障碍焦点、焦点和点击相关动作
                                    info.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
                                    info.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
                                    info.addAction(AccessibilityNodeInfoCompat.ACTION_FOCUS);
                                    info.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);

                                }else{
                                    // Hidden and unimportant in case the framework still queries
                                    // this provider after the welcome completes.
                                    info.setVisibleToUser(false);
                                    info.setImportantForAccessibility(false);
                                }
                                return info;
                            } else if (virtualViewId == View.NO_ID) {
                                AccessibilityNodeInfoCompat info = AccessibilityNodeInfoCompat.obtain(view, virtualViewId);
                                info.setPackageName(host.getContext().getPackageName());
                                info.setClassName(host.getClass().getName());
                                info.setBoundsInParent(new Rect(0, 0, host.getWidth(), host.getHeight()));

                                if(!isSaidHello){
                                    info.addChild(host, VIRTUAL_VIEW_ID);
                                }

                                return info;

                            }

                            // Any other id falls back to the default, which has no node.
                            return super.createAccessibilityNodeInfo(virtualViewId);
                        }

                        @Override
                        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
                            BioLog.d(TAG, "performAction: virtualViewId=" + virtualViewId + ", action=" + action);
                            return super.performAction(virtualViewId, action, arguments);
                        }

                        @Override
                        public List<AccessibilityNodeInfoCompat> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
                            BioLog.d(TAG, "findAccessibilityNodeInfosByText: text=" + text + ", virtualViewId=" + virtualViewId);
                            return super.findAccessibilityNodeInfosByText(text, virtualViewId);
                        }

                        @Override
                        public AccessibilityNodeInfoCompat findFocus(int focus) {
                            return super.findFocus(focus);
                        }



                    };

                }
                return mNodeProvider;
            }


        });
        
        // 发送一个无障碍事件，通知系统该 View 已准备好，触发 accessibility root 注册
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }
}
