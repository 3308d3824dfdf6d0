/*
 * Serializes every transition on one HandlerThread. sendMessage posts a numbered message from any
 * thread, and handle either maps it against the current state to a next state or ignores it.
 * Registered callbacks then hear of the change. Only the worker thread writes state and failCount,
 * so transitions never overlap. release must be called to end the thread.
 */
package com.alipay.zoloz.videoverify.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alipay.mobile.security.bio.utils.BioLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The steps of willing verification, run on its own worker thread:
 * Idle -INIT-> Initialized -START-> CheckingFace -CHECKING_FACE_PASS-> AskingQuestion
 * -WAITING_FOR_AGREEMENT-> WaitingForAgreement, which ends in Success on a matching answer, or in
 * VoiceNotMatch / NoVoice (back to WaitingForAgreement once the hint is played) on a wrong answer
 * or silence, until the retries are used up and it ends in Failed. Losing the face after the
 * check goes back to CheckingFace; STOP leaves the running states for Stop, from which START
 * begins again; an error goes to Error, FINALIZE to Finalized.
 * Callbacks see the new state while getState still gives the one being left.
 */
public class WillingVerificationStateMachine {
    private static final String TAG = "WillingVerifyState";

    /**
     * Wrong answers and silences allowed after the first answer: the third failure fails.
     */
    public static final int MAX_RETRY_TIMES = 2;

    public interface IWillingVerificationStateCallback {
        void onStateUpdate(State state);

        void onStateError(ErrorState state);
    }

    public static class WillingVerificatiionMessage {
        public static final int MESSAGE_INIT = 1;
        public static final int MESSAGE_START = 2;
        public static final int MESSAGE_STOP = 3;
        public static final int MESSAGE_FINALIZE = 4;
        public static final int MESSAGE_ERROR = 5;
        public static final int MESSAGE_CHECKING_FACE_PASS = 6;
        public static final int MESSAGE_WAITING_FOR_AGREEMENT = 7;
        public static final int MESSAGE_LOST_FACE = 8;
        public static final int MESSAGE_QUESTION_PASS = 9;
        public static final int MESSAGE_QUESTION_FAIL = 10;
        public static final int MESSAGE_QUESTION_TIMEOUT = 11;
    }

    public abstract static class State {
        @Override
        public String toString() {
            // Log lines and toString show the concrete class name, such as CheckingFaceState.
            return getClass().getSimpleName();
        }
    }

    public static class IdleState extends State {
    }

    public static class InitializedState extends State {
    }

    /**
     * Grouping that MESSAGE_STOP checks; it includes Success and Failed, so STOP after either
     * still moves to Stop.
     */
    public abstract static class RunningState extends State {
    }

    public static class CheckingFaceState extends RunningState {
    }

    public static class AskingQuestionState extends RunningState {
    }

    public static class WaitingForAgreementState extends RunningState {
    }

    public static class NoVoiceState extends RunningState {
    }

    public static class VoiceNotMatchState extends RunningState {
    }

    public static class SuccessState extends RunningState {
    }

    public static class FailedState extends RunningState {
    }

    public static class StopState extends State {
    }

    public static class FinalizedState extends State {
    }

    /**
     * Carries the exception from MESSAGE_ERROR; callbacks receive it through both onStateUpdate
     * and onStateError.
     */
    public static class ErrorState extends State {
        public final Exception e;

        public ErrorState(Exception e) {
            this.e = e;
        }
    }

    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Copy-on-write lets callbacks be added or removed from other threads while the worker
     * iterates.
     */
    private final List<IWillingVerificationStateCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so other threads see the latest value, even through the unsynchronized read in
     * getState.
     */
    private volatile State state = new IdleState();
    /**
     * Failures counted since CheckingFace was last entered. It resets there, so losing the face
     * restores all retries.
     */
    private int failCount;

    public WillingVerificationStateMachine(Object owner) {
        // The owner's simple class name only names the thread; no reference to the owner is kept.
        thread = new HandlerThread("WillingVerification-" + owner.getClass().getSimpleName());
        thread.start();
        // Messages are handled on the worker looper one at a time, in the order they were sent.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg.what, msg.obj);
            }
        };
    }

    public Handler getHandler() {
        return handler;
    }

    public void addCallback(IWillingVerificationStateCallback callback) {
        callbacks.add(callback);
    }

    public void clearCallback(IWillingVerificationStateCallback callback) {
        callbacks.remove(callback);
    }

    public void sendMessage(int what) {
        sendMessage(what, null);
    }

    public void sendMessage(int what, Object obj) {
        // obj becomes msg.obj, and only MESSAGE_ERROR reads it.
        handler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * Both give the state last entered: the worker thread asks with false, other threads with
     * true, for which the read is ordered with the worker's last transition.
     */
    public State getState(boolean currentThread) {
        if (currentThread) {
            synchronized (this) {
                return state;
            }
        }
        return state;
    }

    public void release() {
        // quitSafely handles the messages already due and drops delayed ones; messages sent
        // afterwards are never handled.
        thread.quitSafely();
    }

    private void handle(int what, Object obj) {
        State current = state;
        // Finalized is terminal: every later message, even ERROR, is dropped.
        if (current instanceof FinalizedState) {
            return;
        }
        State next = null;
        switch (what) {
            case WillingVerificatiionMessage.MESSAGE_ERROR:
                // Accepted in any state but Finalized. A non-Exception obj is wrapped using its
                // string form as the message, so null gives an Exception with message "null".
                next = new ErrorState(obj instanceof Exception ? (Exception) obj : new Exception(String.valueOf(obj)));
                break;
            case WillingVerificatiionMessage.MESSAGE_FINALIZE:
                next = new FinalizedState();
                break;
            case WillingVerificatiionMessage.MESSAGE_INIT:
                if (current instanceof IdleState) {
                    next = new InitializedState();
                }
                break;
            case WillingVerificatiionMessage.MESSAGE_START:
                // START begins from Initialized and also restarts from Stop; it is ignored while
                // already running.
                if (current instanceof InitializedState || current instanceof StopState) {
                    next = new CheckingFaceState();
                }
                break;
            case WillingVerificatiionMessage.MESSAGE_STOP:
                if (current instanceof RunningState) {
                    next = new StopState();
                }
                break;
            case WillingVerificatiionMessage.MESSAGE_CHECKING_FACE_PASS:
                if (current instanceof CheckingFaceState) {
                    next = new AskingQuestionState();
                }
                break;
            case WillingVerificatiionMessage.MESSAGE_WAITING_FOR_AGREEMENT:
                // Also returns from NoVoice or VoiceNotMatch, without touching failCount.
                if (current instanceof AskingQuestionState || current instanceof NoVoiceState
                    || current instanceof VoiceNotMatchState) {
                    next = new WaitingForAgreementState();
                }
                break;
            case WillingVerificatiionMessage.MESSAGE_LOST_FACE:
                // Ignored in CheckingFace, Success and Failed.
                if (current instanceof AskingQuestionState || current instanceof WaitingForAgreementState
                    || current instanceof NoVoiceState || current instanceof VoiceNotMatchState) {
                    next = new CheckingFaceState();
                }
                break;
            case WillingVerificatiionMessage.MESSAGE_QUESTION_PASS:
                if (current instanceof WaitingForAgreementState) {
                    next = new SuccessState();
                }
                break;
            case WillingVerificatiionMessage.MESSAGE_QUESTION_FAIL:
            case WillingVerificatiionMessage.MESSAGE_QUESTION_TIMEOUT:
                if (current instanceof WaitingForAgreementState) {
                    failCount++;
                    // With MAX_RETRY_TIMES at 2, the first failure makes 1 and the second 2, both
                    // allowing a retry. The third makes 3 > 2 and gives Failed. Silences and wrong
                    // answers share the count.
                    if (failCount > MAX_RETRY_TIMES) {
                        next = new FailedState();
                    } else if (what == WillingVerificatiionMessage.MESSAGE_QUESTION_FAIL) {
                        next = new VoiceNotMatchState();
                    } else {
                        next = new NoVoiceState();
                    }
                }
                break;
            default:
                break;
        }
        // Unmatched message and state pairs are only logged; state and callbacks stay untouched.
        if (next == null) {
            BioLog.d(TAG, "message " + what + " ignored in " + current);
            return;
        }
        if (next instanceof CheckingFaceState) {
            // Every entry to CheckingFace, whether from START or a lost face, restores the full
            // retry allowance.
            failCount = 0;
        }
        BioLog.d(TAG, current + " -> " + next);
        // Callbacks run on the worker thread, so one that blocks delays every later message.
        for (IWillingVerificationStateCallback callback : callbacks) {
            callback.onStateUpdate(next);
        }
        synchronized (this) {
            state = next;
        }
        // onStateError follows onStateUpdate for the same ErrorState, after state has been set.
        if (next instanceof ErrorState) {
            for (IWillingVerificationStateCallback callback : callbacks) {
                callback.onStateError((ErrorState) next);
            }
        }
    }
}
