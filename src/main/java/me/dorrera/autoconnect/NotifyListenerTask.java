/*
 * Runnable posted by ConnectionAttempt.setResult to the main thread; it passes the settled network
 * to the listener's onNetworkAvailable.
 */
package me.dorrera.autoconnect;

final class NotifyListenerTask implements Runnable {

    final ConnectionAttempt attempt;

    NotifyListenerTask(ConnectionAttempt attempt) {
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        this.attempt.listener.onNetworkAvailable(this.attempt.network);
    }
}
