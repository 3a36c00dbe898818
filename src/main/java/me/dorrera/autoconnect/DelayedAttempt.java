package me.dorrera.autoconnect;

public final class DelayedAttempt implements Runnable {

    final ConnectionAttempt attempt;

    final int delay;

    public DelayedAttempt(ConnectionAttempt a, int d) {
        this.attempt = a;
        this.delay = d;
    }

    @Override
    public final void run() {
        this.attempt.listener.onNetworkAvailable(this.attempt.network);
    }
}
