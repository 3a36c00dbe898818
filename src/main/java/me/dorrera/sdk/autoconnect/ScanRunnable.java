package me.dorrera.sdk.autoconnect;

import android.content.Context;

import me.dorrera.connection.WifiMonitor;

final class ScanRunnable implements Runnable {
    final Context context;

    ScanRunnable(final Context ctx) {
        this.context = ctx;
    }

    @Override
    public final void run() {
        // The boolean result is ignored. Scan results arrive later and separately from this call.
        WifiMonitor.getInstance(this.context).getWifiManager().startScan();
    }
}
