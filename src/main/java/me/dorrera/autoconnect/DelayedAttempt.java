/*
 * Runnable that hands the attempt's network to its listener's onNetworkAvailable; the listener
 * must be set before it runs.
 */
package me.dorrera.autoconnect;

public final class DelayedAttempt implements Runnable {

    final ConnectionAttempt attempt;

    final int delay;

    public DelayedAttempt(ConnectionAttempt attempt, int delay) {
        this.attempt = attempt;
        this.delay = delay;
    }

    @Override
    public final void run() {
        this.attempt.listener.onNetworkAvailable(this.attempt.network);
    }
}
