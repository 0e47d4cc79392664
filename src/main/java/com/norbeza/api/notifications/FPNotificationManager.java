package com.norbeza.api.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norbeza.api.ble.FPManager;
import com.norbeza.api.constants.FPUIConstants;
import com.norbeza.api.models.FPModel;
import com.brinoren.Logger;

import java.util.ArrayList;

/**
 * FPNotificationManager is responsible for maintaining a list of notifications and alerts that should be
 * shown to the user.
 *
 */
public class FPNotificationManager {
    private final static String TAG = FPNotificationManager.class.getSimpleName();
    private static FPNotificationManager sNotificationManager;

    private ArrayList<FPNotification> obNotificationsList;

    /**
     * Registers itself as the singleton. Constructing again replaces the instance and drops its
     * list.
     */
    protected FPNotificationManager() {
        Logger.v(TAG, "Creating FPNotificationManager()");
        sNotificationManager = this;
        obNotificationsList = new ArrayList<>();
    }

    //singleton access
    public static FPNotificationManager instance() {
        if (sNotificationManager == null) {
            new FPNotificationManager();
        }

        return sNotificationManager;
    }

    /**
     * Called when user views alerts and they are dismissed. Loops through all models and
     * sets the alerts to hidden so that they aren't shown again.
     */
    public void alertsDismissed() {
        Logger.v(TAG, "alertsDismissed() called");
        // Removes every model's notifications, then clears the list so entries not attached to any
        // model are dropped too.
        ArrayList<FPModel> loModels = FPManager.instance().getModelsArray();
        for (FPModel lpModel : loModels) {
            ArrayList<FPNotification> loFPNotifications = lpModel.getNotifications();
            for (FPNotification lpNotification : loFPNotifications) {
                // removeAlert changes this manager's list, not the model's list being iterated.
                removeAlert(lpNotification);
            }
        }

        obNotificationsList.clear();
    }

    /**
     * Adds notification to list of notifications
     *
     * @param arFPNotification    the notification to add
     */
    public void addAlert(FPNotification arFPNotification) {
        // Duplicates are not checked, so the same notification can be listed twice. The broadcast
        // goes out after the add.
        obNotificationsList.add(arFPNotification);
        // An alert raised in the background is shown as a notification of the system
        if (!arFPNotification.getShowInForeground()) {
            Context loContext = FPManager.instance().context();
            Notification loNotification = new Notification.Builder(loContext)
                    .setSmallIcon(arFPNotification.getImageResource())
                    .setContentTitle(arFPNotification.getMessage())
                    .build();
            getSystemNotificationManager().notify(arFPNotification.getNotificationID(), loNotification);
        }
        FPManager.instance().context().sendBroadcast(new Intent(FPUIConstants.FP_NOTIF_EXPIRING));
    }

    //removes notification from list of notifications
    public void removeAlert(FPNotification arFPNotification) {
        //if this is a live alert, mark it as dismissed (to prevent from drawing again)
        if (arFPNotification.getShowInForeground()) {
            arFPNotification.messageDismissed();
        }

        //if notification is in the notification list, remove it
        obNotificationsList.remove(arFPNotification);
        getSystemNotificationManager().cancel(arFPNotification.getNotificationID());
        // The broadcast is sent even when the notification was not in the list.
        FPManager.instance().context().sendBroadcast(new Intent(FPUIConstants.FP_NOTIF_EXIRED));
    }

    private NotificationManager getSystemNotificationManager() {
        return (NotificationManager) FPManager.instance().context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns all notifications
     *
     * @return a list of all current notifications
     */
    public ArrayList<FPNotification> getNotifications() {
        // Returns the live list, so changes made by the caller change the manager's list.
        return obNotificationsList;
    }

}
