package me.dorrera.sdk.autoconnect;

import me.dorrera.api.PasswordFetcher;

final class ClearFlagListener implements PasswordFetcher.FetchListener {
    /**
     * Runs when the password fetch reports done. Its only effect is resetting the auto-connect
     * flag.
     */
    @Override
    public final void onDone() {
        AutoConnectAgent.autoConnecting = false;
    }
}
