/*
 * Reads total byte counts from three sources: TrafficStats totals, per-UID TCP counters under
 * /proc/uid_stat, and interface statistics under /sys/class/net. TrafficMethod names a source with
 * a numeric code, and TrafficSample pairs a byte count with its source. Each reader returns
 * received plus sent bytes, and any counter file that cannot be read adds 0.
 */
package me.dorrera.autoconnect;

import android.net.TrafficStats;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class TrafficCounter {

    public static final class TrafficSample {

        public final long bytes;
        public final TrafficMethod method;

        TrafficSample(long bytes, TrafficMethod method) {
            this.bytes = bytes;
            this.method = method;
        }
    }

    public static enum TrafficMethod {
        DETECT(0),
        TRAFFIC_STATS(1),
        PROC(2),
        SYS(3),
        UNSUPPORTED(100);
        
        /**
         * Numeric form of the method, mapped back by fromCode.
         */
        int code;

        private TrafficMethod(int code) {
            this.code = code;
        }

        /**
         * Any unrecognized code, including 0, maps to DETECT.
         */
        public static TrafficMethod fromCode(int code) {
            switch (code) {
                case 1:
                    return TRAFFIC_STATS;
                case 2:
                    return PROC;
                case 3:
                    return SYS;
                case 100:
                    return UNSUPPORTED;
                default:
                    return DETECT;
            }
        }
    }

    TrafficCounter() {
    }

    static long readTrafficStatsBytes() {
        long rxBytes = TrafficStats.getTotalRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();
        // TrafficStats reports -1 when unsupported; if either value is -1, both become 0 so the
        // sum is 0 and not -2 or a skewed value.
        if (rxBytes == -1 || txBytes == -1) {
            rxBytes = 0;
            txBytes = 0;
        }
        return rxBytes + txBytes;
    }

    static long readProcBytes() {
        long rx = 0;
        long tx = 0;
        File folder = new File("/proc/uid_stat/");
        String[] subFolders = folder.list();
        if (subFolders != null) {
            // Sums the tcp_rcv and tcp_snd counters of every UID folder; if the folder cannot be
            // listed, the result is 0.
            for (String subFolder : subFolders) {
                File uidFolder = new File("/proc/uid_stat", subFolder);
                rx += readCounter(new File(uidFolder, "tcp_rcv"));
                tx += readCounter(new File(uidFolder, "tcp_snd"));
            }
        }
        return rx + tx;
    }

    static long readSysBytes() {
        String interfaceName = readWifiInterfaceName();
        // A null or empty property falls back to eth0.
        if (TextUtils.isEmpty(interfaceName)) {
            interfaceName = "eth0";
        }
        File stats = new File("/sys/class/net/" + interfaceName + "/statistics");
        // Reads rx_bytes and tx_bytes of the chosen interface; a missing interface gives 0 for
        // both.
        return readCounter(new File(stats, "rx_bytes")) + readCounter(new File(stats, "tx_bytes"));
    }

    private static long readCounter(File file) {
        long total = 0;
        // An unreadable file returns 0 without being opened.
        if (file.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    total += Long.parseLong(line);
                }
                try {
                    reader.close();
                    return total;
                } catch (IOException e) {
                    // An error while closing still returns the sum already read.
                    return total;
                }
            } catch (IOException e) {
                // After a read error the reader is closed quietly and the method returns the bytes
                // summed so far.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                    }
                }
            } catch (Throwable th) {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                    }
                }
                throw th;
            }
        }
        return total;
    }

    private static String readWifiInterfaceName() {
        String interfaceName = null;
        try {
            // Calls the hidden SystemProperties.get through reflection for the wifi.interface
            // property; any failure leaves the name null.
            interfaceName = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "wifi.interface");
        } catch (Exception e) {
        }
        return interfaceName;
    }
}
