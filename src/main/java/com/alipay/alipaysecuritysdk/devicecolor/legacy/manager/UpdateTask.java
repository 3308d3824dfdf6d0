/*
 * Runnable that waits a fixed number of seconds and then passes the color data to
 * ColorDataLoader.update. When the update returns a nonzero code, it reports the elapsed
 * milliseconds and that code to MonitorReporter under the bizData tag. Any exception, including an
 * interrupt during the wait, is swallowed, so the task ends silently.
 */
package com.alipay.alipaysecuritysdk.devicecolor.legacy.manager;

import com.alipay.alipaysecuritysdk.modules.core.ColorDataLoader;
import com.alipay.alipaysecuritysdk.modules.core.MonitorReporter;

import java.util.HashMap;
import java.util.Map;

public class UpdateTask implements Runnable {

    public final int delaySeconds;
    public final String bizData;
    public final String colorData;
    public UpdateTask(DeviceColorManager deviceColorManager, int seconds, String bizdata, String data) {
        delaySeconds = seconds;
        bizData = bizdata;
        colorData = data;
    }

    @Override
    public void run() {
        try {
            // wait the given number of seconds in 50 ms steps
            int sleepTime = delaySeconds * 1000;
            // Worked example: delaySeconds 3 gives 3000 ms, slept as 60 steps of 50 ms. Zero or
            // negative seconds skip the wait entirely.
            while (sleepTime > 0) {
                Thread.sleep(50L);
                sleepTime -= 50;
            }

            double cost = System.currentTimeMillis();
            int result = ColorDataLoader.update(colorData, -1);
            cost = System.currentTimeMillis() - cost;

            if (result != 0) {
                String costText = String.valueOf(cost);
                String errorText = String.valueOf(result);
                Map<String, String> extra = new HashMap<String, String>();
                extra.put("cost", costText);
                extra.put("error", errorText);
                String msg = "color_label: update " + bizData + " " + costText + " " + errorText;
                MonitorReporter.report("color_label", "update", bizData, extra);
            }
        } catch (Exception e) {
        }
    }
}
