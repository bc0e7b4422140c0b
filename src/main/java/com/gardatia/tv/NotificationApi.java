/*
 * Static helpers that create a NotificationChannel and call the three-argument startForeground on
 * an AutoStartService; the private constructor prevents instances.
 */
package com.gardatia.tv;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;

final class NotificationApi {
    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @SuppressLint("ForegroundServiceType")
    static void startForeground(AutoStartService service, int id,
        Notification notification, int serviceType) {
        service.startForeground(id, notification, serviceType);
    }

    private NotificationApi() {}
}
