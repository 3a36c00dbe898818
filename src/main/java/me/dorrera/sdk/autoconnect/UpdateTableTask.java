package me.dorrera.sdk.autoconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashSet;

import me.dorrera.storage.CaptiveCache;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Merges server entries of the form "index,password,salt", each field Base64 NO_WRAP, into the
 * table. The result is then persisted.
 */
final class UpdateTableTask implements Runnable {

    final Context context;

    final JSONArray entries;

    final boolean replaceExisting;

    UpdateTableTask(final Context context, final JSONArray entries, final boolean replaceExisting) {
        this.context = context;
        this.entries = entries;
        this.replaceExisting = replaceExisting;
    }

    @Override
    public final void run() {
        try {
            // Auto-connect is stopped before the table changes, so no attempt reads it mid-update.
            AutoConnectAgent.stopAutoConnect(this.context);
            // Loads the saved file, or an empty table, before merging.
            EncryptionTable.loadTable();
            for (int i = 0; i < this.entries.length(); ++i) {
                final String entry = entries.getString(i);
                final String[] parts = entry.split(",");
                if (parts.length > 2 && parts[0] != null && parts[1] != null && parts[2] != null) {
                    final byte[] passwordBytes = Base64.decode(parts[1], Base64.NO_WRAP);
                    final byte[] saltBytes = Base64.decode(parts[2], Base64.NO_WRAP);
                    if (EncryptionTable.encryptionTable != null) {
                        // In replace mode an entry is overwritten without clearing the captive
                        // cache.
                        if (this.replaceExisting) {
                            EncryptionTable.encryptionTable.put(parts[0], new EncryptionTable.KeyEntry(passwordBytes, saltBytes));
                        }
                        else if (!EncryptionTable.encryptionTable.containsKey(parts[0])) {
                            EncryptionTable.encryptionTable.put(parts[0], new EncryptionTable.KeyEntry(passwordBytes, saltBytes));
                        }
                        else {
                            // Existing entries are updated in place, and the captive cache is
                            // cleared for each such update.
                            final EncryptionTable.KeyEntry keyEntry = EncryptionTable.encryptionTable.get(parts[0]);
                            keyEntry.passwordBytes = passwordBytes;
                            keyEntry.saltBytes = saltBytes;
                            CaptiveCache.clearCaptive(this.context);
                        }
                    }
                }
            }
            if (EncryptionTable.encryptionTable != null) {
                final SharedPreferences.Editor editor = this.context.getSharedPreferences("SDK", Context.MODE_PRIVATE).edit();
                editor.remove("TIMESTAMP_PWD_FAILURE");
                // The stored count is the reference for loadTable's size check. Removing the
                // failure timestamp resets the 5-minute window.
                editor.putInt("PWD_NUMBER", EncryptionTable.encryptionTable.size());
                editor.apply();
            }
        }
        catch (JSONException ex) {
            // Entries merged before the malformed one stay in the table.
            EncryptionTable.markPasswordFailure(this.context);
        }
        // Cleared before the save check, so loadTable is no longer blocked by this thread.
        EncryptionTable.updateThread = null;
        AutoConnectAgent.pendingBssids = new HashSet<>();
        AutoConnectAgent.refreshNetworks(this.context);
        final Context appContext = SdkController.getAppContext();
        // When a save is already running, this update is not persisted, so a failure is flagged
        // instead.
        if (EncryptionTable.saveThread == null && appContext != null) {
            if (EncryptionTable.encryptionTable != null) {
                (EncryptionTable.saveThread = new Thread(new SaveTableTask(appContext))).start();
            }
        }
        else if (EncryptionTable.encryptionTable != null && appContext != null) {
            EncryptionTable.markPasswordFailure(appContext);
        }
    }
}
