/*
 * On a system update request, passes each 1x2 widget ID to RelightWidgetHelper.updateWidget1x2,
 * then calls refreshFromServerAsync once for the whole batch.
 */
package com.ixsara.relight;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import androidx.annotation.NonNull;

public class RelightWidget1x2Provider extends AppWidgetProvider {
    @Override
    public void onUpdate(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, @NonNull int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RelightWidgetHelper.updateWidget1x2(context, appWidgetManager, appWidgetId);
        }
        RelightWidgetHelper.refreshFromServerAsync(context);
    }
}
