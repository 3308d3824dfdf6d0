package com.dorviza.niua.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.PushConsole;

import com.renrorel.va.securities.FlutterViewActivity;
import com.renrorel.va.securities.MainActivity;

import io.flutter.console.DartConsole;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessageConnectionPluginTest {
    private Application app;
    private ActivityController<FlutterViewActivity> flutter;
    private DartConsole console;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Intent next = shadowOf(app).getNextStartedActivity();
        flutter = Robolectric.buildActivity(FlutterViewActivity.class, next).setup();
        console = new DartConsole(MainActivity.Companion.getFlutterEngine(app).getDartExecutor(), System.out,
                () -> shadowOf(Looper.getMainLooper()).idle())
                .command("push", new PushConsole(app));
    }

    @After
    public void quit() {
        console.feed("message_connection_stream cancel");
        flutter.pause().stop().destroy();
    }

    private int arrive(String title) {
        Matcher id = Pattern.compile("notificationId=(\\d+)")
                .matcher(console.feed(":push arrive {\"title\":\"" + title + "\",\"content\":\"c " + title + "\"}"));
        assertTrue(id.find());
        return Integer.parseInt(id.group(1));
    }

    private int shown() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length;
    }

    @Test
    public void registrationIdIsTheAssignedOne() {
        String id = JPushInterface.getRegistrationID(app);
        assertFalse(id.isEmpty());
        assertEquals("result message_connection.getRegistrationID: \"" + id + "\"\n",
                console.feed("message_connection getRegistrationID"));
    }

    @Test
    public void arrivalsComeOutWhileListenedAndNotAfterCancel() {
        console.feed("message_connection_stream listen");
        String first = console.feed(":push arrive {\"title\":\"t1\",\"content\":\"c1\",\"extras\":{\"k\":\"v\"}}");
        assertTrue(first, first.contains("event message_connection_stream: "));
        assertTrue(first, first.contains("\"type\":\"Arrived\""));
        assertTrue(first, first.contains("\"title\":\"t1\""));
        assertTrue(first, first.contains("\"content\":\"c1\""));
        assertTrue(first, first.contains("\"extras\":\"{\\\"k\\\":\\\"v\\\"}\""));
        assertTrue(console.feed(":push arrive {\"title\":\"t2\",\"content\":\"c2\"}").contains("\"title\":\"t2\""));
        console.feed("message_connection_stream cancel");
        assertFalse(console.feed(":push arrive {\"title\":\"t3\",\"content\":\"c3\"}").contains("event"));
    }

    @Test
    public void openedInForegroundIsAnEvent() {
        console.feed("message_connection_stream listen");
        int id = arrive("fg");
        String out = console.feed(":push open " + id);
        assertTrue(out, out.contains("\"type\":\"Opened\"") && out.contains("\"notificationId\":" + id));
        assertEquals("result message_connection.getOpenedNotificationMessage: null\n",
                console.feed("message_connection getOpenedNotificationMessage"));
    }

    @Test
    public void openedInBackgroundIsKeptAndStartsTheFlutterViewOrTheMainActivity() {
        console.feed("message_connection_stream listen");
        flutter.pause().stop();
        int id = arrive("bg");
        String out = console.feed(":push open " + id);
        assertFalse(out, out.contains("Opened"));
        assertEquals(FlutterViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        out = console.feed("message_connection getOpenedNotificationMessage");
        assertTrue(out, out.contains("\"type\":\"Opened\"") && out.contains("\"launchedFromTerminated\":false"));
        assertEquals("result message_connection.getOpenedNotificationMessage: null\n",
                console.feed("message_connection getOpenedNotificationMessage"));

        MainActivity.Companion.setFlutterEngine(null);
        console.feed(":push open " + arrive("bg2"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(console.feed("message_connection getOpenedNotificationMessage").contains("\"launchedFromTerminated\":true"));
        flutter.start().resume();
    }

    @Test
    public void clearRemovesThatNotificationAndADismissIsOnlyLogged() {
        console.feed("message_connection_stream listen");
        int id = arrive("a");
        arrive("b");
        assertEquals(2, shown());
        assertEquals("result message_connection.clearNotificationById: true\n",
                console.feed("message_connection clearNotificationById {\"notificationId\":" + id + "}"));
        assertEquals(1, shown());
        console.feed("message_connection clearNotificationById");
        assertEquals(1, shown());
        assertFalse(console.feed(":push dismiss " + (id + 1)).contains("event"));
        assertEquals(0, shown());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("onNotifyMessageDismiss")));
    }
}
