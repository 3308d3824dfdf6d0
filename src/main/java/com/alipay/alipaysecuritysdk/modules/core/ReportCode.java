/*
 * Holds the event codes passed as the code argument of MonitorReporter.reportMonitor.
 */
package com.alipay.alipaysecuritysdk.modules.core;

/**
 * Codes of the monitor events sent through MonitorReporter.
 */
public class ReportCode {
    public static final String UC_SI_MONITOR = "UC_SI_MONITOR";
}
