/*
 * Reports view-only mode when the app in MonitorApp.context is named "OnlyView"; any other name
 * means control.
 */
package com.jaldezo.monitor;

/**
 *
 * 应用配置文件
 */
public class Configure {

    /**
     * 返回应用是否是纯观看，非控制
     */
    public static boolean AppIsOnlyView() {
        if (MonitorApp.context.getAppName().equals("OnlyView")) {
            return true;
        } else {
            return false;
        }
    }
}
