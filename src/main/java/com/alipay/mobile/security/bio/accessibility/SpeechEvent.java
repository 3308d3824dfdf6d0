/*
 * Holds one announcement: sender view, type, text, priority rank, creation time and utterance id.
 * The comparator orders events by lower rank first, then older first. That order is the manager's
 * queue order.
 */
package com.alipay.mobile.security.bio.accessibility;

import android.view.View;

import java.util.Comparator;

/**
 * 播音事件结构
 */
public class SpeechEvent {
    /**
     * The manager ranks alert as 0 and operation_guide as 1; processing and any other type rank 2.
     */
    public static final String TYPE_ALERT = "alert";
    public static final String TYPE_OPERATION_GUIDE = "operation_guide";
    public static final String TYPE_PROCESSING = "processing";
    
    private View mSender;
    private String mEventType;
    private CharSequence mContent;
    private int mPriority;
    /**
     * Creation time, used only to break ties within a rank.
     */
    private long mTimestamp;
    // 唯一标识符，用于区分不同次播报
    private String mUtteranceId;

    /**
     * 构造函数，自动生成 utteranceId
     * @param sender 发送事件的 View
     * @param eventType 事件类型
     * @param content 播报内容
     * @param priority 优先级
     */
    public SpeechEvent(View sender, String eventType, CharSequence content, int priority) {
        // The id is the type, "_", then milliseconds, so two events of one type made in the same
        // millisecond share an id.
        this(sender, eventType, content, priority, eventType + "_" + System.currentTimeMillis());
    }
    
    /**
     * 构造函数，指定 utteranceId
     * @param sender 发送事件的 View
     * @param eventType 事件类型
     * @param content 播报内容
     * @param priority 优先级
     * @param utteranceId 唯一标识符
     */
    public SpeechEvent(View sender, String eventType, CharSequence content, int priority, String utteranceId) {
        this.mSender = sender;
        this.mEventType = eventType;
        this.mContent = content;
        this.mPriority = priority;
        // Read separately from the id's time, so the two may differ by a millisecond.
        this.mTimestamp = System.currentTimeMillis();
        this.mUtteranceId = utteranceId;
    }

    public View getSender() {
        return mSender;
    }

    public String getEventType() {
        return mEventType;
    }

    public CharSequence getContent() {
        return mContent;
    }

    public int getPriority() {
        return mPriority;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
    
    public String getUtteranceId() {
        return mUtteranceId;
    }

    public static class PriorityComparator implements Comparator<SpeechEvent> {
        @Override
        public int compare(SpeechEvent o1, SpeechEvent o2) {
            if (o1.getPriority() != o2.getPriority()) {
                // Ranks are 0 to 2, so subtraction cannot overflow; alert against processing gives
                // 0 - 2 = -2, so the alert comes first. Equal ranks keep first-in-first-out order
                // by timestamp.
                return o1.getPriority() - o2.getPriority();
            }
            return Long.compare(o1.getTimestamp(), o2.getTimestamp());
        }
    }
}
