/*
 * Runs on the thread ConnectionReceiver starts when the saved encryption table has to be loaded.
 * It loads the table, relays the broadcast's action and extras to ConnectionService, and then
 * clears ConnectionReceiver.onReceiveThread.
 */
package me.dorrera.listener;

import android.content.Context;
import android.content.Intent;

import me.dorrera.connection.system.ConnectionService;
import me.dorrera.sdk.autoconnect.EncryptionTable;

final class ConnectionStarter implements Runnable {
    final ConnectionReceiver receiver;
    final Context context;
    final String action;
    final Intent intent;

    ConnectionStarter(ConnectionReceiver receiver, Context context, String action, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.action = action;
        this.intent = intent;
    }

    @Override
    public final void run()
    {
        // The service is started only after loadTable returns, so it never gets the broadcast
        // before the load is done.
        EncryptionTable.loadTable();

        context.startService(new Intent(context, ConnectionService.class)
                .setAction(action)
                .putExtras(intent));

        // Cleared only after the relay. Until then ConnectionReceiver starts no second load, and
        // canStartAutoconnect stays false.
        ConnectionReceiver.onReceiveThread = null;
    }
}
