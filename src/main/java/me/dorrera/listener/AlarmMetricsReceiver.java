/*
 * Each broadcast delivered to this receiver refreshes metrics through the MetricsCollector
 * instance obtained with the receiving context.
 */
package me.dorrera.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.dorrera.autoconnect.MetricsCollector;

/**
 * Listens to alarm wakeups and updates metrics.
 */
public class AlarmMetricsReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        MetricsCollector.getInstance(ctx).updateMetrics();
    }

}
