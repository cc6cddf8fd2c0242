/*
 * Notification listener service with no overrides of its own, running on the platform's default
 * behaviour.
 */
package pl.torrotec.navbarapps.service;

import android.service.notification.NotificationListenerService;

public class RemoteControlService extends NotificationListenerService {
}
