/*
 * Runnable that refreshes metrics through updateMetrics, but only while MetricsCollector reports
 * that it is collecting.
 */
package me.dorrera.autoconnect;

final class StatusCheckTask implements Runnable {

    final MetricsCollector collector;

    StatusCheckTask(MetricsCollector collector) {
        this.collector = collector;
    }

    @Override
    public final void run() {
        if (MetricsCollector.isCollecting()) {
            this.collector.updateMetrics();
        }
    }
}
