package me.dorrera.sdk.autoconnect;

import me.dorrera.autoconnect.model.WifiNetwork;

final class PlainPasswordTask implements Runnable {

    final EncryptionTable.PasswordCallback callback;

    final WifiNetwork network;

    PlainPasswordTask(final EncryptionTable.PasswordCallback callback, final WifiNetwork network) {
        this.callback = callback;
        this.network = network;
    }

    /**
     * The table is loaded first so the lookup can see the saved file. The callback receives null
     * when no password is found.
     */
    @Override
    public final void run() {
        EncryptionTable.loadTable();
        this.callback.onPassword(EncryptionTable.getPlainPassword(this.network));
    }
}
