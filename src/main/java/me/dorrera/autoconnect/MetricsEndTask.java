/*
 * Sends end reports for stored records that have a server id and are marked ended, checking
 * network availability before each one. The first failed delivery stops the loop, so later records
 * wait for the next run. Afterwards it calls setMetricsEnd and frees the collector's end-thread
 * slot.
 */
package me.dorrera.autoconnect;

import java.util.List;

import me.dorrera.storage.MetricsData;
import me.dorrera.storage.MetricsDao;

final class MetricsEndTask implements Runnable {

    final MetricsCollector collector;

    MetricsEndTask(MetricsCollector collector) {
        this.collector = collector;
    }

    @Override
    public final void run() {
        List<MetricsData> metricsList = MetricsDao.listMetricsData(this.collector.context);
        if (metricsList != null && metricsList.size() > 0) {
            for (MetricsData metricsData : metricsList) {
                if (!(metricsData == null || metricsData.id == null || !metricsData.end || !MetricsCollector.isNetworkAvailable(this.collector.context))) {
                    if (!MetricsCollector.deliverMetricsEnd(this.collector, metricsData)) {
                        // Stopping here keeps the remaining records stored for a later run instead
                        // of trying each one offline.
                        break;
                    }
                }
            }
        }
        this.collector.setMetricsEnd();
        MetricsCollector.clearMetricsEndThread(this.collector);
    }
}
