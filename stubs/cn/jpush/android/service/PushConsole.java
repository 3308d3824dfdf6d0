// Stand-in for the push cloud, played from the Dart console: `:push arrive {"title":..,"content":..,"extras":{..}}`, `:push open <id>`, `:push dismiss <id>`, `:push shown`, `:push home`.
package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

import java.io.PrintStream;
import java.util.List;

import cn.jpush.android.api.NotificationMessage;
import io.flutter.console.DartConsole;

public class PushConsole implements DartConsole.Command {

    /** The device's part: the user leaves the app, and the activities the app starts run. */
    public interface Host {
        void home();

        /** Runs the activities the app has asked to start; returns their class names. */
        List<String> runStarted();
    }

    private final Context context;
    private final Host host;

    public PushConsole(Context context, Host host) {
        this.context = context;
        this.host = host;
    }

    @Override
    public void run(String args, PrintStream out) throws Exception {
        String[] parts = args.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        NotificationMessage message;
        switch (parts[0]) {
            case "arrive":
                JSONObject json = new JSONObject(rest.isEmpty() ? "{}" : rest);
                JSONObject extras = json.optJSONObject("extras");
                message = PushService.arrive(context, json.optString("title"), json.optString("content"),
                        extras == null ? null : extras.toString());
                out.println(message == null ? "push: not delivered, the push service is not running" : "push: arrived " + message);
                break;
            case "open":
                message = PushService.open(context, Integer.parseInt(rest));
                out.println(message == null ? "push: no shown notification " + rest : "push: opened " + message);
                for (String started : host.runStarted()) {
                    out.println("push: the app started " + started);
                }
                break;
            case "dismiss":
                message = PushService.dismiss(context, Integer.parseInt(rest));
                out.println(message == null ? "push: no shown notification " + rest : "push: dismissed " + message);
                break;
            case "shown":
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                for (StatusBarNotification shown : manager.getActiveNotifications()) {
                    out.println("push: shown " + shown.getId() + " " + shown.getNotification().extras.getString(Notification.EXTRA_TITLE));
                }
                break;
            case "home":
                host.home();
                out.println("push: the app is in the background");
                break;
            default:
                out.println("push: arrive {\"title\":..,\"content\":..,\"extras\":{..}} | open <id> | dismiss <id> | shown | home");
        }
    }
}
