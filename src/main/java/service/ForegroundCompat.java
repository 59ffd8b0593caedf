/*
 * Puts a service in the foreground under the fixed NOTIFICATION_ID with a foreground service type,
 * a call that exists from API 29.
 */
package service;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * startForeground with a service type (API 29+), under ArchKeepAliveService's notification id.
 */
public final class ForegroundCompat {
    public static final int NOTIFICATION_ID = 1001;

    private ForegroundCompat() {}

    public static void startForegroundWithType(Service service, Notification notification, int type) {
        service.startForeground(NOTIFICATION_ID, notification, type);
    }

    public static void startForegroundMicrophone(Service service, Notification notification) {
        // The microphone type must also be declared for the service in the manifest, or the
        // platform rejects the call.
        startForegroundWithType(service, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
