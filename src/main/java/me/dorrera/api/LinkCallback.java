/*
 * Stores the outcome of a link download started by PasswordFetcher.downloadLinks. Only a non-empty
 * list counts: it records TIMESTAMP_PWD, clears the failure marker and counter written by start()
 * and resets AutoConnectAgent.pendingBssids. It also saves the pattern and, for a full refresh,
 * TIMESTAMP_PWD_ALL, then hands the links to EncryptionTable.updateTable. A null or empty list
 * writes nothing, so the failure marker stays and the next start() does a full fetch.
 */
package me.dorrera.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;

import me.dorrera.sdk.autoconnect.AutoConnectAgent;
import me.dorrera.sdk.autoconnect.EncryptionTable;
import me.dorrera.sdk.autoconnect.SdkController;
import me.dorrera.util.UpdateChecker;

import org.json.JSONArray;

final class LinkCallback implements UpdateChecker.UpdateListener {

   final PasswordFetcher owner;
   final String pattern;
   final boolean forceUpdate;


   LinkCallback(PasswordFetcher owner, String pattern, boolean forceUpdate) {
      this.owner = owner;
      this.pattern = pattern;
      this.forceUpdate = forceUpdate;
   }

   @Override
   public final void onUpdatesReceived(List<String> links) {
      // The editor comes from the context held before owner.context is replaced below.
      SharedPreferences.Editor editor = this.owner.context.getSharedPreferences("SDK", Context.MODE_PRIVATE).edit();
      if(links != null) {
         int size = links.size();
         JSONArray array = new JSONArray();

         int index;
         for(index = 0; index < size; ++index) {
            array.put(links.get(index));
         }

         this.owner.context = SdkController.getAppContext();
         if(array.length() != 0) {
            editor.putLong("TIMESTAMP_PWD", System.currentTimeMillis());
            editor.putLong("TIMESTAMP_PWD_FAILURE", 0L);
            editor.putInt("NUMBER_PWD_FAILURE", 0);
            AutoConnectAgent.pendingBssids = new HashSet<>();
            if(this.pattern != null) {
               editor.putString("X-Dorrera-Sdk-Pattern", this.pattern);
            }

            if(this.forceUpdate) {
               editor.putLong("TIMESTAMP_PWD_ALL", System.currentTimeMillis());
            }

            editor.apply();
            EncryptionTable.updateTable(array, this.forceUpdate);
         }
      }

   }
}
