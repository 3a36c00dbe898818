/*
 * Reconciles stored metrics records with the collector's current state. Records that have no
 * server id are sent again as a start report while no start thread runs. Open records that have a
 * server id are marked ended when no end thread runs and the collector is idle or collecting
 * another BSSID. Afterwards it refreshes metrics and frees the collector's check-thread slot.
 */
package me.dorrera.autoconnect;

import java.util.List;

import me.dorrera.storage.MetricsData;
import me.dorrera.storage.MetricsDao;

final class MetricsCheckTask implements Runnable {

    final MetricsCollector collector;

    final boolean restartCurrent;

    MetricsCheckTask(MetricsCollector collector, boolean restartCurrent) {
        this.collector = collector;
        this.restartCurrent = restartCurrent;
    }

    @Override
    public final void run() {
        List<MetricsData> metricsList = MetricsDao.listMetricsData(this.collector.context);
        if (metricsList != null && metricsList.size() > 0) {
            for (MetricsData metricsData : metricsList) {
                // The else branch runs only for a non-null record with no server id while no start
                // thread exists.
                if (metricsData == null || metricsData.id != null || this.collector.metricsStartThread != null) {
                    // Example: an open record for BSSID a, while the collector tracks BSSID b, is
                    // closed and saved; with a still tracked, it stays open.
                    if (this.collector.metricsEndThread == null && metricsData != null && metricsData.id != null && !metricsData.end && ((MetricsCollector.isCollecting() && this.collector.getCollectingBssid() != null && !metricsData.bssid.equals(this.collector.getCollectingBssid())) || !MetricsCollector.isCollecting())) {
                        metricsData.end = true;
                        MetricsDao.addMetricsData(this.collector.context, metricsData);
                    }
                } else {
                    MetricsCollector.sendFirstMetricsStart(this.collector, metricsData.ssid, metricsData.bssid, metricsData.startConnectionTime, metricsData.endConnectionTime, metricsData.kiloBytes, metricsData.duration, this.restartCurrent);
                }
            }
        }
        this.collector.updateMetrics();
        MetricsCollector.clearMetricsCheckThread(this.collector);
    }
}
