/*
 * Tests message_connection and message_connection_stream against a simulated push service. start
 * registers a PushConsole under the push command, so lines beginning with :push act as the service
 * (arrive, open, dismiss, home), and the plugin's replies and stream events appear in the returned
 * text. Every test begins listening on the stream. quit cancels the stream, sends the app home and
 * destroys any activities still listed by Utils, so the next test starts without leftovers. arrive
 * posts a notification and reads back the id it was given, which open, clear and dismiss then use.
 */
package com.dorviza.niua.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.PushConsole;

import com.dorviza.niua.utils.Utils;
import com.renrorel.va.securities.AppStart;
import com.renrorel.va.securities.MainActivity;
import com.renrorel.va.securities.PushHost;

import io.flutter.console.DartConsole;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessageConnectionPluginTest {
    private Application app;
    private DartConsole console;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Listening starts at once, so every arrival in a test is streamed until a test cancels
        // it.
        console = AppStart.Companion.start(System.out, null).command("push", new PushConsole(app, new PushHost()));
        console.feed("message_connection_stream listen");
    }

    @After
    public void quit() {
        console.feed("message_connection_stream cancel");
        console.feed(":push home");
        // A copy of the list is iterated because destroying an activity can change the list being
        // walked.
        for (Activity activity : new ArrayList<>(Utils.INSTANCE.getActivityList())) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
    }

    private int arrive(String title) {
        // The id is read from the arrive output with a regex; assertTrue fails the test if no id
        // was printed.
        Matcher id = Pattern.compile("notificationId=(\\d+)")
                .matcher(console.feed(":push arrive {\"title\":\"" + title + "\",\"content\":\"c " + title + "\"}"));
        assertTrue(id.find());
        return Integer.parseInt(id.group(1));
    }

    private int shown() {
        // Counts notifications currently posted, to see what clear and dismiss removed.
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length;
    }

    @Test
    public void registrationIdIsTheAssignedOne() {
        String id = JPushInterface.getRegistrationID(app);
        // The registration id from the push SDK must be present and must equal what the plugin
        // returns.
        assertFalse(id.isEmpty());
        assertEquals("result message_connection.getRegistrationID: \"" + id + "\"\n",
                console.feed("message_connection getRegistrationID"));
    }

    @Test
    public void arrivalsComeOutWhileListenedAndNotAfterCancel() {
        String first = console.feed(":push arrive {\"title\":\"t1\",\"content\":\"c1\",\"extras\":{\"k\":\"v\"}}");
        assertTrue(first, first.contains("event message_connection_stream: "));
        assertTrue(first, first.contains("\"type\":\"Arrived\""));
        assertTrue(first, first.contains("\"title\":\"t1\""));
        assertTrue(first, first.contains("\"content\":\"c1\""));
        // extras arrives as a JSON string inside the event, hence the escaped quotes, not as a
        // nested object.
        assertTrue(first, first.contains("\"extras\":\"{\\\"k\\\":\\\"v\\\"}\""));
        assertTrue(console.feed(":push arrive {\"title\":\"t2\",\"content\":\"c2\"}").contains("\"title\":\"t2\""));
        console.feed("message_connection_stream cancel");
        // After cancel, arrivals produce no event line.
        assertFalse(console.feed(":push arrive {\"title\":\"t3\",\"content\":\"c3\"}").contains("event"));
    }

    @Test
    public void openedInForegroundIsAnEvent() {
        int id = arrive("fg");
        // Opened while the app is in front: it is streamed as an event, nothing is launched, and
        // nothing is kept for getOpenedNotificationMessage.
        String out = console.feed(":push open " + id);
        assertTrue(out, out.contains("\"type\":\"Opened\"") && out.contains("\"notificationId\":" + id));
        assertFalse(out, out.contains("the app started"));
        assertEquals("result message_connection.getOpenedNotificationMessage: null\n",
                console.feed("message_connection getOpenedNotificationMessage"));
    }

    @Test
    public void openedInBackgroundIsKeptAndStartsTheFlutterViewOrTheMainActivity() {
        int id = arrive("bg");
        // :push home puts the app in the background, so the open is kept instead of streamed and
        // an activity is started.
        console.feed(":push home");
        String out = console.feed(":push open " + id);
        assertFalse(out, out.contains("event"));
        assertTrue(out, out.contains("the app started com.renrorel.va.securities.FlutterViewActivity"));
        out = console.feed("message_connection getOpenedNotificationMessage");
        assertTrue(out, out.contains("\"type\":\"Opened\"") && out.contains("\"launchedFromTerminated\":false"));
        // The kept message is handed out once; the second read is null.
        assertEquals("result message_connection.getOpenedNotificationMessage: null\n",
                console.feed("message_connection getOpenedNotificationMessage"));

        id = arrive("bg2");
        console.feed(":push home");
        // With no Flutter engine, the open starts MainActivity, and the kept message is marked
        // launchedFromTerminated true.
        MainActivity.Companion.setFlutterEngine(null);
        out = console.feed(":push open " + id);
        assertTrue(out, out.contains("the app started com.renrorel.va.securities.MainActivity"));
        out = console.feed("message_connection getOpenedNotificationMessage");
        assertTrue(out, out.contains("\"title\":\"bg2\"") && out.contains("\"launchedFromTerminated\":true"));
    }

    @Test
    public void clearRemovesThatNotificationAndADismissIsOnlyLogged() {
        int id = arrive("a");
        int other = arrive("b");
        assertEquals(2, shown());
        assertEquals("result message_connection.clearNotificationById: true\n",
                console.feed("message_connection clearNotificationById {\"notificationId\":" + id + "}"));
        assertEquals(1, shown());
        // Without a notificationId nothing is cleared, and the count stays at one.
        console.feed("message_connection clearNotificationById");
        assertEquals(1, shown());
        // A dismiss from the service removes the notification but sends no event; it shows up only
        // in the log.
        assertFalse(console.feed(":push dismiss " + other).contains("event"));
        assertEquals(0, shown());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("onNotifyMessageDismiss")));
    }
}
