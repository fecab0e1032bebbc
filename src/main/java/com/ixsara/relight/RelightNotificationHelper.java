/*
 * Manages milestone notifications for the day count stored under "days" in the preferences file
 * "relight_widget_prefs". Nothing is sent unless a stored switch and the OS permission are both
 * on. Turning the switch on schedules an inexact half-hourly alarm to RelightNotificationReceiver,
 * which calls checkAndSendMilestoneIfDue and then reschedules; MainActivity also runs that check
 * on each resume. The check maps the day count to its latest milestone and compares it with the
 * last one notified. Once the preferred time of day has passed, it posts the notification and
 * records the milestone, so the same one is not sent again until the count restarts. All methods
 * are static and keep their state only in those preferences.
 */
package com.ixsara.relight;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class RelightNotificationHelper {

    /**
     * Keys in relight_widget_prefs, the same file whose "days" entry supplies the day count.
     */
    public static final String PREF_ENABLED = "native_notifications_enabled";
    public static final String PREF_LAST_NOTIFIED_DAY = "last_notified_milestone_day";
    public static final String PREF_LAST_NOTIFIED_WEEKS = "last_notified_milestone_weeks";
    public static final String PREF_PREFERRED_TIME = "preferred_notification_time";
    /**
     * Used both when creating the channel and when building notifications, so the two must match.
     */
    public static final String CHANNEL_ID = "relight_milestones";

    /**
     * Must stay in ascending order, because getLatestMilestoneDay stops at the first entry larger
     * than the day count.
     */
    private static final int[] MILESTONE_DAYS_UP_TO_90 = {1, 2, 3, 5, 7, 10, 14, 18, 21, 25, 30, 37, 44, 51, 58, 66, 75, 83, 90};

    public static void ensureChannel(@NonNull Context context) {
        // Channels exist only from Android O. Re-creating an existing channel keeps the user's
        // importance setting, so this can run on every start and before each notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Herstelfase & Mijlpalen",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Privacyvriendelijke bemoedigingen en mijlpalen afgestemd op je herstelfase.");
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * On API 33 and later the POST_NOTIFICATIONS runtime grant is required first. On every version
     * the app's notification switch in system settings must also be on.
     */
    public static boolean hasOsPermission(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * The stored switch defaults to false, so this stays false until setNotificationsEnabled(true)
     * has run, and even then only while the OS permission holds.
     */
    public static boolean areNotificationsEnabled(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("relight_widget_prefs", Context.MODE_PRIVATE);
        boolean flag = prefs.getBoolean(PREF_ENABLED, false);
        return flag && hasOsPermission(context);
    }

    /**
     * Works on the application context so the preferences and the alarm do not hold on to a
     * calling activity.
     */
    public static void setNotificationsEnabled(@NonNull Context context, boolean enabled) {
        Context appContext = context.getApplicationContext();
        ensureChannel(appContext);
        SharedPreferences prefs = appContext.getSharedPreferences("relight_widget_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_ENABLED, enabled).apply();

        if (enabled) {
            schedulePeriodicCheck(appContext);
        } else {
            cancelPeriodicCheck(appContext);
        }
    }

    /**
     * requestCode becomes the notification ID, so posting again with the same code replaces the
     * earlier notification instead of adding one.
     */
    public static void showNotification(@NonNull Context context, int requestCode, String title, String body) {
        Context appContext = context.getApplicationContext();
        if (!hasOsPermission(appContext)) return;

        ensureChannel(appContext);

        // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward instead of stacking
        // another. Request code 0 means every notification shares one launch intent.
        Intent launchIntent = new Intent(appContext, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(
                appContext,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // A null or empty title or body falls back to fixed Dutch texts for the collapsed view.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_relight)
                .setColor(0xFF183B36)
                .setContentTitle(title == null || title.isEmpty() ? "relight • Een prachtige mijlpaal" : title)
                .setContentText(body != null && !body.isEmpty() ? body : "Blijf doorgaan op je pad.")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(launchPendingIntent);

        // Permission can be revoked between the check above and this call; notify then throws
        // SecurityException and the notification is dropped.
        try {
            NotificationManagerCompat.from(appContext).notify(requestCode, builder.build());
        } catch (SecurityException ignored) {
            // Permissie is ingetrokken op OS niveau
        }
    }

    /**
     * Returns the highest milestone reached. Up to 90 the table is used, e.g. 12 days gives 10.
     * Days 365 to 389 give 365. Any other count over 90 rounds down to 90 plus whole 30-day steps,
     * e.g. 119 gives 90, 150 gives 150 and 400 gives 390.
     */
    public static int getLatestMilestoneDay(int days) {
        // Zero or negative counts have no milestone, and callers treat 0 as nothing to send.
        if (days <= 0) return 0;
        if (days <= 90) {
            int latest = 0;
            for (int milestone : MILESTONE_DAYS_UP_TO_90) {
                if (days >= milestone) {
                    latest = milestone;
                } else {
                    break;
                }
            }
            return latest;
        }
        if (days >= 365 && days < 365 + 25) {
            return 365;
        }
        int multiplier = (days - 90) / 30;
        if (multiplier <= 0) return 90;
        return 90 + multiplier * 30;
    }

    private static String getTitleForMilestoneDay(int milestoneDay) {
        switch (milestoneDay) {
            case 1: return "relight • De eerste 24 uur zijn binnen 🌱";
            case 2: return "relight • 2 dagen onderweg 🌱";
            case 3: return "relight • 3 dagen doorbraak 🌱";
            case 5: return "relight • 5 dagen standvastig 🌱";
            case 7: return "relight • 1 volle week bereikt! 🎉";
            case 10: return "relight • 10 dagen in beweging 🌱";
            case 14: return "relight • Fase 2 bereikt: 14 dagen! ☀️";
            case 18: return "relight • 18 dagen: Herstel van binnenuit ☀️";
            case 21: return "relight • 3 weken (21 dagen) bereikt! ☀️";
            case 25: return "relight • 25 dagen op weg naar een maand ☀️";
            case 30: return "relight • Fase 3 bereikt: 30 dagen! 🧭";
            case 37: return "relight • Ruim 5 weken onderweg 🧭";
            case 44: return "relight • 44 dagen van rust en focus 🧭";
            case 51: return "relight • 51 dagen: Sterk fundament 🧭";
            case 58: return "relight • 58 dagen: Bijna bij 66 dagen 🧭";
            case 66: return "relight • Fase 4 bereikt: 66 dagen! ✨";
            case 75: return "relight • 75 dagen: Consolidatie ✨";
            case 83: return "relight • 83 dagen: De laatste etappe ✨";
            case 90: return "relight • 90 Dagen Brein-reset Voltooid! 🏆";
            case 365: return "relight • 1 Jaar Volledige Vrijheid! 🌲";
            // Days without a fixed title show a rounded month figure, e.g. 120 / 30 gives 4 and
            // 150 gives 5.
            default: return "relight • " + milestoneDay + " dagen (" + Math.round(milestoneDay / 30f) + " mnd) vrij 🌲";
        }
    }

    /**
     * Only some milestones have their own body; the rest, such as 37 to 58, 75, 83 and the 30-day
     * steps after 90, use the generic default.
     */
    private static String getBodyForMilestoneDay(int milestoneDay) {
        switch (milestoneDay) {
            case 1: return "Dag 1 is volbracht! De eerste stap vraagt de meeste moed. Adem rustig in en wees trots op jezelf.";
            case 2: return "Je bent 48 uur vooruit. Merk je onrust? Elke golf van drang zwakt na 15 minuten vanzelf weer af.";
            case 3: return "Drie dagen! Dit is vaak het fysieke kantelpunt van de eerste week. Je doet het geweldig.";
            case 5: return "Vijf dagen van ruimte en helderheid. Je brein begint de eerste scherpe prikkels los te laten.";
            case 7: return "Zeven dagen vooruit! De zwaarste eerste week ligt achter je. Open de app om je mijlpaal te vieren.";
            case 10: return "Tien dagen! Je bouwt dag na dag aan een rustiger zenuwstelsel en meer vertrouwen in jezelf.";
            case 14: return "Twee weken! De acute ontwenningsfase zit erop. Vanaf vandaag start je dopamine-herkalibratie.";
            case 18: return "Je zit midden in Fase 2. Je slaap en natuurlijke energie krijgen steeds meer ruimte om te herstellen.";
            case 21: return "Drie weken vooruit! Je hebt de eerste grote gedragsroutine doorbroken.";
            case 25: return "Je dopaminesysteem vindt elke dag meer natuurlijke balans. Nog 5 dagen tot een volle maand!";
            case 30: return "Een volle maand vrij! Je start vandaag in Fase 3: het vormen van een blijvend automatisme.";
            case 66: return "66 dagen! Onderzoek laat zien dat je nieuwe gedrag nu je automatische standaard is geworden.";
            case 90: return "Negentig dagen! Je bent functioneel hersteld. Open relight om dit te vieren en je volgende stap te kiezen.";
            case 365: return "365 dagen! Een heel jaar van kracht, rust en duurzame verandering. Van harte gefeliciteerd!";
            default: return "Al " + milestoneDay + " dagen van duurzame vooruitgang en innerlijke rust. Blijf trouw aan je eigen ritme.";
        }
    }

    /**
     * Controleert op de achtergrond in SharedPreferences of zojuist een nieuwe mijlpaal is bereikt
     * en triggert vervolgens een notificatie als deze nog niet verzonden was, en de tijd is aangekomen.
     */
    public static void checkAndSendMilestoneIfDue(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        // Nothing is checked while the stored switch is off or the OS permission is missing.
        if (!areNotificationsEnabled(appContext)) return;

        SharedPreferences prefs = appContext.getSharedPreferences("relight_widget_prefs", Context.MODE_PRIVATE);
        int daysSoFar = prefs.getInt("days", 0);
        int lastNotifiedWeek = prefs.getInt(PREF_LAST_NOTIFIED_WEEKS, 0);
        // Takes the larger of the stored day and weeks × 7. For example, a stored day of 30 and
        // weeks of 4 give max(30, 28) = 30.
        int lastNotifiedDay = Math.max(prefs.getInt(PREF_LAST_NOTIFIED_DAY, 0), lastNotifiedWeek * 7);

        // Als de gebruiker opnieuw is begonnen, wissen we de drempel-status
        if (daysSoFar < lastNotifiedDay) {
            // A day count below the last notified milestone means the count restarted, so both
            // markers are reset and milestones from day 1 can fire again.
            prefs.edit().putInt(PREF_LAST_NOTIFIED_DAY, 0).putInt(PREF_LAST_NOTIFIED_WEEKS, 0).apply();
            lastNotifiedDay = 0;
        }

        int latestMilestone = getLatestMilestoneDay(daysSoFar);
        // Sends only when a milestone exists and is newer than the last one sent, so a recorded
        // milestone is not posted again.
        if (latestMilestone <= 0 || latestMilestone <= lastNotifiedDay) return;

        // Controleer of we de gewenste berichttijd (bijv. 09:00) hebben bereikt
        String prefTime = prefs.getString(PREF_PREFERRED_TIME, "09:00");
        int targetHour = 9;
        int targetMinute = 0;
        // Parses "HH:MM", and on a parse failure any field already set is kept. So "12:xx" gives
        // hour 12 and minute 0, and a value without a colon keeps 09:00.
        if (prefTime != null && prefTime.contains(":")) {
            try {
                String[] parts = prefTime.split(":");
                targetHour = Integer.parseInt(parts[0].trim());
                targetMinute = Integer.parseInt(parts[1].trim());
            } catch (Exception ignored) {}
        }

        // Compares minutes since local midnight, e.g. 08:45 is 525 and 09:00 is 540. Checks before
        // the target return early, and a later alarm or resume sends the notification.
        Calendar now = Calendar.getInstance();
        int currentTotalMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int targetTotalMinutes = targetHour * 60 + targetMinute;

        if (currentTotalMinutes < targetTotalMinutes) {
            // Nog geen tijd voldaan, wacht op de alarm triggers
            return;
        }

        // Verstuur de notificatie!
        String title = getTitleForMilestoneDay(latestMilestone);
        String body = getBodyForMilestoneDay(latestMilestone);

        // ID 2000 plus the milestone gives each milestone its own notification, e.g. day 7 posts
        // as 2007.
        showNotification(appContext, 2000 + latestMilestone, title, body);

        // Sla bijgewerkte tijden op
        prefs.edit()
                .putInt(PREF_LAST_NOTIFIED_DAY, latestMilestone)
                .putInt(PREF_LAST_NOTIFIED_WEEKS, latestMilestone / 7)
                .apply();
    }

    /**
     * Sets an inexact repeating alarm that first fires about half an hour from now, and RTC_WAKEUP
     * lets it wake the device.
     */
    public static void schedulePeriodicCheck(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(appContext, RelightNotificationReceiver.class);
        // The same receiver intent and request code 4410 match the existing PendingIntent, so
        // calling this again replaces the alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                appContext,
                4410,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Inexact alarm dat zich iedere 30 minuten herhaalt
        long startTime = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR;
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
    }

    public static void cancelPeriodicCheck(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(appContext, RelightNotificationReceiver.class);
        // Must equal the PendingIntent in schedulePeriodicCheck (same receiver class and request
        // code 4410), because that is how AlarmManager finds the alarm to cancel.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                appContext,
                4410,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        alarmManager.cancel(alarmIntent);
    }
}
