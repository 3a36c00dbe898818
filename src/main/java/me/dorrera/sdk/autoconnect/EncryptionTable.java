package me.dorrera.sdk.autoconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.crypto.CryptoHelper;
import me.dorrera.util.ApiSettings;
import me.dorrera.storage.CaptiveCache;

import org.json.JSONArray;

/**
 * In-memory password table, keyed by Base64 hashed BSSID indexes, persisted as a serialized
 * HashMap in filesDir/keytable. PWD_NUMBER in the "SDK" preferences records its expected size.
 */
public final class EncryptionTable {
    private static String saltSuffix;
    private static String saltMiddle;
    private static String saltPrefix;
    public static Thread saveThread = null;
    public static Thread updateThread;
    public static HashMap<String, KeyEntry> encryptionTable;
    public static boolean loading;

    private static boolean passwordError = false;

    private static boolean cleanPending = false;

    public interface PasswordCallback {
        void onPassword(String password);
    }

    /**
     * Returns null when the table is not loaded, the BSSID cannot be hashed, no entry matches, or
     * decryption fails.
     */
    private static String lookupPassword(final WifiNetwork wifiNetwork) {
        try {
            final byte[] indexBytes = computeIndex(wifiNetwork.bssid);
            if (EncryptionTable.encryptionTable != null && indexBytes != null) {
                // Flag 2 is Base64.NO_WRAP. The index must match the keys stored by
                // UpdateTableTask exactly.
                final String index = new String(Base64.encode(indexBytes, Base64.NO_WRAP));
                final Iterator<String> iterator = EncryptionTable.encryptionTable.keySet().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(index)) {
                        return CryptoHelper.decryptPayload(wifiNetwork, EncryptionTable.encryptionTable.get(index).passwordBytes);
                    }
                }
            }
        } catch (UnsupportedEncodingException | GeneralSecurityException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // Table index: SHA-512 of the salted input, with ':' replaced by '-' and upper-cased.
    public static byte[] computeIndex(final String input) {
        try {
            if (input != null) {
                final MessageDigest digest = MessageDigest.getInstance("SHA-512");
                // The salt parts are computed on first use and reused afterwards. If decryption
                // throws, the stack trace is printed and hashing continues.
                if (EncryptionTable.saltSuffix == null || EncryptionTable.saltMiddle == null || EncryptionTable.saltPrefix == null) {
                    try {
                        EncryptionTable.saltSuffix = ApiSettings.decrypt(ApiSettings.getEncodedPayload());
                        EncryptionTable.saltMiddle = ApiSettings.decrypt("XUOVtutmZ86Wvh2YvVtfFg==");
                        EncryptionTable.saltPrefix = ApiSettings.decrypt("LHzXJA7y4MbAzKyYjZPEPlNlVpjhhHmvpF6iDZQw9E84QNXmkCHs9HMzSpQPuKo3");
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                final StringBuilder seed = new StringBuilder();
                seed.append(EncryptionTable.saltPrefix);
                seed.append(EncryptionTable.saltMiddle);
                seed.append(input.replace(':', '-').toUpperCase());
                seed.append(EncryptionTable.saltSuffix);
                return digest.digest(seed.toString().getBytes("UTF-8"));
            }
        } catch (GeneralSecurityException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The in-memory flag blocks loadTable from reading the file. The stored timestamp keeps the
     * first failure within a 5-minute window. Example: failures at t and t+3 min keep t, while a
     * failure at t+6 min stores the new time.
     */
    static void markPasswordFailure(final Context context) {
        EncryptionTable.passwordError = true;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
        final long failureTime = sharedPreferences.getLong("TIMESTAMP_PWD_FAILURE", 0L);
        if (failureTime == 0L || System.currentTimeMillis() > failureTime + TimeUnit.MINUTES.toMillis(5L)) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("TIMESTAMP_PWD_FAILURE", System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * No-op when a table is already in memory. With no saved file, or a load already running, an
     * empty table is installed instead.
     */
    public static void loadTable() {
        if (EncryptionTable.encryptionTable == null) {
            if (isTableSaved() && !EncryptionTable.loading) {
                final Context appContext = SdkController.getAppContext();
                // The file is read only while no save or update thread is running and no password
                // failure has been flagged.
                if (isTableSaved() && appContext != null && !EncryptionTable.loading && EncryptionTable.saveThread == null && !EncryptionTable.passwordError && EncryptionTable.updateThread == null) {
                    EncryptionTable.loading = true;
                    final int savedCount = appContext.getSharedPreferences("SDK", Context.MODE_PRIVATE).getInt("PWD_NUMBER", 0);
                    FileInputStream fileIn = null;
                    ObjectInputStream objectIn = null;
                    try {
                        fileIn = new FileInputStream(appContext.getFilesDir() + "/keytable");
                        objectIn = new ObjectInputStream(fileIn);
                        EncryptionTable.encryptionTable = (HashMap<String, KeyEntry>)objectIn.readObject();
                    } catch (InvalidClassException ex) {
                    } catch (IOException | ClassNotFoundException ex) {
                        ex.printStackTrace();
                    } finally {
                        EncryptionTable.loading = false;
                        // The loaded size must equal PWD_NUMBER. Example: PWD_NUMBER 12 and a file
                        // holding 10 entries flags a failure. An empty table with a nonzero count
                        // clears the flag instead.
                        if (EncryptionTable.encryptionTable == null || (EncryptionTable.encryptionTable.size() > 0 && EncryptionTable.encryptionTable.size() != savedCount)) {
                            markPasswordFailure(appContext);
                        }
                        else if (EncryptionTable.encryptionTable.size() != savedCount) {
                            EncryptionTable.passwordError = false;
                        }
                        if (fileIn != null) {
                            try {
                                fileIn.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (objectIn != null) {
                            try {
                                objectIn.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                else if (!isTableSaved() && appContext != null && EncryptionTable.updateThread == null && EncryptionTable.saveThread == null) {
                    markPasswordFailure(appContext);
                }
            }
            else {
                EncryptionTable.encryptionTable = new HashMap<String, KeyEntry>();
            }
        }
    }

    /**
     * Only one update thread runs at a time. A call made while one is running drops its jsonArray.
     */
    public static void updateTable(final JSONArray jsonArray, final boolean cleanTable) {
        if (cleanTable) {
            AutoConnectAgent.pendingBssids = new HashSet<>();
            final Context appContext = SdkController.getAppContext();
            if (appContext != null) {
                final File file = new File(appContext.getFilesDir() + "/keytable");
                if (file.exists()) {
                    // Only a successful delete drops the in-memory table, the stored count, the
                    // failure time and the captive cache.
                    if (file.delete()) {
                        EncryptionTable.encryptionTable = null;
                        final SharedPreferences.Editor editor = appContext.getSharedPreferences("SDK", Context.MODE_PRIVATE).edit();
                        editor.remove("PWD_NUMBER");
                        editor.remove("TIMESTAMP_PWD_FAILURE");
                        editor.apply();
                        CaptiveCache.clearCaptive(appContext);
                        // This flag is only ever set to true in this class. Once set, every later
                        // update overwrites existing entries.
                        EncryptionTable.cleanPending = true;
                    }
                }
                else {
                    EncryptionTable.cleanPending = true;
                }
            }
        }
        final boolean cleanPending = EncryptionTable.cleanPending;
        final Context context = SdkController.getAppContext();
        if (EncryptionTable.updateThread == null && context != null) {
            (EncryptionTable.updateThread = new Thread(new UpdateTableTask(context, jsonArray, cleanPending))).start();
        }
    }

    public static String getPlainPassword(final WifiNetwork wifiNetwork) {
        // A key already present on the network takes precedence over the table.
        if (wifiNetwork.key != null) {
            return wifiNetwork.key;
        }
        return lookupPassword(wifiNetwork);
    }

    public static void requestPlainPassword(final WifiNetwork wifiNetwork, final PasswordCallback passwordCallback) {
        new Thread(new PlainPasswordTask(passwordCallback, wifiNetwork)).start();
    }

    public static boolean isTableSaved() {
        // False when no application context is available.
        final Context appContext = SdkController.getAppContext();
        return appContext != null && new File(appContext.getFilesDir() + "/keytable").exists();
    }

    /**
     * Stored through Java serialization. Changing its fields changes the serialized form, and
     * older keytable files then fail to load with InvalidClassException.
     */
    public static final class KeyEntry implements Serializable
    {
        public byte[] saltBytes;
        byte[] passwordBytes;

        public KeyEntry(final byte[] passwordBytes, final byte[] saltBytes) {
            this.saltBytes = saltBytes;
            this.passwordBytes = passwordBytes;
        }
    }
}
