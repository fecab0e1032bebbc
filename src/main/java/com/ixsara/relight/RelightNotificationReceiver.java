package com.ixsara.relight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RelightNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        
        // Update weergaven op de achtergrond
        RelightWidgetHelper.updateAllWidgets(appContext);
        
        // Controleer op nieuwe mijlpalen en trigger de notificatie als het de gekozen bericht-tijd is
        RelightNotificationHelper.checkAndSendMilestoneIfDue(appContext);
        
        // Plan de periodieke controle opnieuw in
        if (RelightNotificationHelper.areNotificationsEnabled(appContext)) {
            // Rescheduling on every broadcast moves the next first trigger 30 minutes past this
            // one. With notifications off the alarm is left as it is.
            RelightNotificationHelper.schedulePeriodicCheck(appContext);
        }
    }
}
