package me.dorrera.sdk.autoconnect;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashSet;

/**
 * Writes the whole in-memory table to filesDir/keytable, replacing the previous file.
 */
final class SaveTableTask implements Runnable {
    final Context context;

    SaveTableTask(final Context ctx) {
        this.context = ctx;
    }

    @Override
    public final void run() {
        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(this.context.getFilesDir() + "/keytable");
            out = new ObjectOutputStream(fileOut);
            out.writeObject(EncryptionTable.encryptionTable);
        } catch (IOException ex) {
            // A failed write flags a password failure, which keeps loadTable from trusting the
            // file.
            EncryptionTable.markPasswordFailure(this.context);
        } finally {
            // Cleared even on failure, so loadTable and later updates are not blocked by a
            // finished save.
            EncryptionTable.saveThread = null;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    // Closing flushes the buffered table, so a failure here is flagged too.
                    EncryptionTable.markPasswordFailure(this.context);
                    ex.printStackTrace();
                }
            }
            if(fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ex) {
                    // An error on close may mean buffered data was not written, so it is also
                    // flagged as a failure.
                    EncryptionTable.markPasswordFailure(this.context);
                    ex.printStackTrace();
                }
            }
            AutoConnectAgent.pendingBssids = new HashSet<>();
        }
    }
}
