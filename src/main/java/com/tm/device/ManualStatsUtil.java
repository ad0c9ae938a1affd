/*
 * Reads interface byte counters from the Linux sysfs and /proc files. getRxBytes and getTxBytes
 * each read one counter file per interface under /sys/class/net and parse it as a long, returning
 * 0 on any problem. appendProcStats dumps the TrafficStats totals and every line of /proc/net/dev
 * into a brace-delimited string. readInterfaceCounters parses the same file and adds each
 * recognised Wi-Fi or mobile interface's counters into a ManualStats.
 */
package com.tm.device;

import android.net.TrafficStats;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.CodecUtils;
import com.tm.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public abstract class ManualStatsUtil {

    /**
     * Returns the file's lines joined with the platform line separator and without a trailing
     * separator. A null, missing or unreadable file gives an empty string, and a read error
     * returns whatever was read before it.
     */
    private static String readFile(File file) {

        if (file == null) return "";

        StringBuilder builder = new StringBuilder();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        if (file.exists() && file.canRead()) {

            try {
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);

                String line = null;
                boolean firstLine = true;
                while ((line = bufferedReader.readLine()) != null) {
                    if (!firstLine) {
                        builder.append(System.getProperty("line.separator"));
                    } else {
                        firstLine = false;
                    }
                    builder.append(line);
                }
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
                Logger.reportException("RO.Device", e);
            } finally {
                CodecUtils.closeQuietly(fileReader);
                CodecUtils.closeQuietly(bufferedReader);
            }

            return builder.toString();
        }

        return "";
    }

    /**
     * Returns the number of received bytes for a given interface (Mobile, Wi-Fi ...)
     * read from the interface statistics in /sys/class/net
     *
     * @param interfaceName to be read
     * @return number of received bytes for a given interface
     */
    public static long getRxBytes(String interfaceName) {
        return readRxBytes(interfaceName);
    }

    /**
     * Returns the number of sent bytes for a given interface (Mobile, Wi-Fi ...)
     * read from the interface statistics in /sys/class/net
     *
     * @param interfaceName to be read
     * @return number of sent bytes for a given interface
     */
    public static long getTxBytes(String interfaceName) {
        return readTxBytes(interfaceName);
    }

    private static long readRxBytes(String interfaceName) {
        // The interface name goes straight into the path, so "wlan0" reads
        // /sys/class/net/wlan0/statistics/rx_bytes.
        File foreground = new File("/sys/class/net/" + interfaceName + "/statistics/rx_bytes");
        return readCounter(foreground);
    }

    private static long readTxBytes(String interfaceName) {
        File foreground = new File("/sys/class/net/" + interfaceName + "/statistics/tx_bytes");
        return readCounter(foreground);
    }

    private static long readCounter(File file) {

        try {
            // A missing file, empty content, or content that Long.parseLong rejects all yield 0,
            // so a result of 0 cannot be told apart from a failure.
            if (!file.exists()) return 0;

            final String fileContent = readFile(file);
            if (fileContent != null && fileContent.length() > 0) {
                return Long.parseLong(fileContent);
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }

        return 0;
    }

	/**
	 * Appends the SDK traffic counters and the lines of /proc/net/dev
	 *
     * @param sb from the StringBuilder
	 */
	public static void appendProcStats(StringBuilder sb) {
		BufferedReader reader = null;
		// The output is tcproc{sdkt{rx#tx}sdkm{rx#tx}...} with one block per file line. The
		// closing brace is appended after the finally block, so it is present even when reading
		// fails.
		sb.append("tcproc{");
		String line = null;
		try {
			sb.append("sdkt{").append(TrafficStats.getTotalRxBytes()).append("#").append(TrafficStats.getTotalTxBytes()).append("}");
			sb.append("sdkm{").append(TrafficStats.getMobileRxBytes()).append("#").append(TrafficStats.getMobileTxBytes()).append("}");
			reader = new BufferedReader(new FileReader("/proc/net/dev"));
			int lineCount = 0;

			while ((line = reader.readLine()) != null) {
				// The first two lines of /proc/net/dev are column headers and are copied verbatim
				// as lnp0 and lnp1.
				if (lineCount >= 2) {
					int pos = line.indexOf(":");
					if (pos > 0) {
						String interfaceName = line.substring(0, pos).trim();
						// Runs of whitespace become '#', so "wlan0: 100 2 0 ..." is written as
						// ln2{100#2#0#...#wlan0}, with the interface name last.
						String values = line.substring(pos + 1).trim().replaceAll("\\s+", "#");
						sb.append("ln").append(lineCount).append("{").append(values).append("#").append(interfaceName).append("}");
					} else {
						sb.append("lne").append(lineCount).append("{").append(line).append("}");
					}
				} else {
					sb.append("lnp").append(lineCount).append("{").append(line).append("}");
				}
				lineCount++;
			}
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
			// line still holds the last line read, which is appended to show where processing
			// stopped.
			if (line != null) {
				sb.append("exl{").append(line).append("}");
			}
			sb.append("exm{").append(e.toString()).append("}");
		} finally {
			CodecUtils.closeQuietly(reader);
		}
		sb.append("}");
	}

    /**
     * Collects the bytes transferred over the Wi-Fi and mobile interfaces
     * listed in /proc/net/dev
     *
     * @param stats to be filled
     */
    public static void readInterfaceCounters(ManualStats stats) {
        BufferedReader reader = null;
        try {

            // The counters are reset before the file is opened, so a failed read leaves them
            // unset, and the ManualStats getters then report 0.
            stats.reset();

            reader = new BufferedReader(new FileReader("/proc/net/dev"));
            String interfaceName = null;
            String line = null;
            int lineCount = 0;

            while ((line = reader.readLine()) != null) {
                if (lineCount >= 2) {
                    int pos = line.indexOf(":");
                    if (pos > 0) {
                        interfaceName = line.substring(0, pos).trim();

                        // 10: Wi-Fi interface, 20: mobile interface
                        int interfaceType = -1;

                        // Names starting with rmnet, and pdp0, count as mobile. eth0 and any name
                        // ending in wlan0 count as Wi-Fi. Every other interface is skipped.
                        if (interfaceName.startsWith("rmnet")) {
                            interfaceType = 20;
                        } else if (interfaceName.contentEquals("eth0")) {
                            interfaceType = 10;
                        } else if (interfaceName.endsWith("wlan0")) {
                            interfaceType = 10;
                        } else if (interfaceName.contentEquals("pdp0")) {
                            interfaceType = 20;
                        }

                        if (interfaceType >= 0) {
                            String values = line.substring(pos + 1).trim();

                            // With a limit of 10, the first nine columns stay separate. Index 0 is
                            // received bytes and index 8 is transmitted bytes in the /proc/net/dev
                            // layout.
                            String[] valArray = values.split("\\s+", 10);

                            if (valArray.length >= 10) {

                                long rxBytes = Long.parseLong(valArray[0]);
                                long txBytes = Long.parseLong(valArray[8]);

                                // Several matching interfaces of one type are summed, so rmnet0
                                // and rmnet1 both add to the mobile counters.
                                switch (interfaceType) {
                                    case 10:
                                        stats.addWifi(rxBytes, txBytes);
                                        break;
                                    case 20:
                                        stats.addMobile(rxBytes, txBytes);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                lineCount++;
            }
        } catch (Exception e) {
            // An exception ends the loop, so interfaces already read keep their counts and later
            // lines are not added.
            TMCoreMediator.reportError(e);
        } finally {
            CodecUtils.closeQuietly(reader);
        }
    }
}
