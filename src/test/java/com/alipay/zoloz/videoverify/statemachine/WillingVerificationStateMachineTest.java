/*
 * Feeds scripted message sequences to WillingVerificationStateMachine and compares the names of
 * the states it reports through its callback. The run helper queues every message first, then
 * waits for a marker posted behind them, so the list is complete before it is compared. Together
 * the tests pin two rules: two misses return to waiting for agreement and a third fails, and
 * losing the face returns to face checking with the miss count reset.
 */
package com.alipay.zoloz.videoverify.statemachine;

import static com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.WillingVerificatiionMessage.*;
import static org.junit.Assert.assertEquals;

import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.ErrorState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WillingVerificationStateMachineTest {

    /** Sends the messages in order and returns the names of the states entered. */
    private static List<String> run(int... messages) throws Exception {
        final List<String> entered = new ArrayList<>();
        WillingVerificationStateMachine machine = new WillingVerificationStateMachine(new Object());
        machine.addCallback(new WillingVerificationStateMachine.IWillingVerificationStateCallback() {
            @Override
            public void onStateUpdate(State state) {
                // Removes State from the toString text, so the expected lists hold short names
                // such as Initialized.
                entered.add(state.toString().replace("State", ""));
            }

            @Override
            public void onStateError(ErrorState state) {
            }
        });
        for (int message : messages) {
            machine.sendMessage(message);
        }
        // The countdown is posted on the machine's handler after all the sends, so it marks that
        // the queue has been worked through. The wait is capped at five seconds and its result is
        // not checked, so a stuck machine shows up as a short state list.
        final CountDownLatch done = new CountDownLatch(1);
        machine.getHandler().post(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        machine.release();
        return entered;
    }

    @Test
    public void wrongAnswersAndSilenceAreRetriedTwiceThenFail() throws Exception {
        // A wrong answer and then silence each lead back to WaitingForAgreement. The third miss
        // enters Failed, and STOP then enters Stop.
        assertEquals("[Initialized, CheckingFace, AskingQuestion, WaitingForAgreement, VoiceNotMatch, "
                + "WaitingForAgreement, NoVoice, WaitingForAgreement, Failed, Stop]",
            run(MESSAGE_INIT, MESSAGE_START, MESSAGE_CHECKING_FACE_PASS, MESSAGE_WAITING_FOR_AGREEMENT,
                MESSAGE_QUESTION_FAIL, MESSAGE_WAITING_FOR_AGREEMENT, MESSAGE_QUESTION_TIMEOUT,
                MESSAGE_WAITING_FOR_AGREEMENT, MESSAGE_QUESTION_FAIL, MESSAGE_STOP).toString());
    }

    @Test
    public void losingTheFaceChecksAgainWithTheRetriesRenewed() throws Exception {
        // The early QUESTION_PASS during face checking and the second LOST_FACE add no state, so a
        // message that does not fit the current state is dropped. After the face is found again,
        // one wrong answer gives VoiceNotMatch rather than Failed, which shows that the misses
        // started over.
        assertEquals("[Initialized, CheckingFace, AskingQuestion, WaitingForAgreement, VoiceNotMatch, "
                + "WaitingForAgreement, NoVoice, CheckingFace, AskingQuestion, WaitingForAgreement, VoiceNotMatch, "
                + "WaitingForAgreement, Success]",
            run(MESSAGE_INIT, MESSAGE_START, MESSAGE_QUESTION_PASS, MESSAGE_CHECKING_FACE_PASS,
                MESSAGE_WAITING_FOR_AGREEMENT, MESSAGE_QUESTION_FAIL, MESSAGE_WAITING_FOR_AGREEMENT,
                MESSAGE_QUESTION_TIMEOUT, MESSAGE_LOST_FACE, MESSAGE_LOST_FACE, MESSAGE_CHECKING_FACE_PASS,
                MESSAGE_WAITING_FOR_AGREEMENT, MESSAGE_QUESTION_FAIL, MESSAGE_WAITING_FOR_AGREEMENT,
                MESSAGE_QUESTION_PASS).toString());
    }
}
