/*
 * Finds out which tethering interface is active and measures the bytes it has received and sent
 * since tethering in its current form began. updateTetheringState first asks the connectivity
 * service for tethered interfaces through reflection (only below SDK 24). If that yields nothing,
 * it probes /sys/class/net for a fixed table of candidate names per tethering type. The chosen
 * type code and interface decide whether a byte baseline kept in countersByUid is reused or reset;
 * the deltas against that baseline are written as a CSV row to the radio log. Names found by
 * reflection go into a set that is persisted in preferences as a '#'-joined string and reloaded at
 * construction.
 */
package com.tm.telemetry;

import android.support.annotation.Nullable;

import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.WifiProvider;
import com.tm.device.ManualStatsUtil;
import com.tm.prefs.AppPrefs;
import com.tm.util.DateUtils;
import com.tm.util.Logger;
import com.tm.util.ReflectionHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This class counts the traffic of tethering per interface.
 * 
 */
public class TetheringTraffic {

	private final String logTag = "RO.TetheringTraffic";

	private ReflectionHelper reflector = null;

	/**
	 * Despite the name, key 1 holds the rx baseline and key 2 the tx baseline; an empty map means
	 * the next updateCounters call takes a fresh baseline.
	 */
	private HashMap<Integer, Long> countersByUid = null;

	/**
	 * Interface and type code from the previous update, compared against the current ones to
	 * detect a change of tethering mode.
	 */
	private String lastInterface = "unknown";
	private int uid = 0;
	private int lastUid = 0;

	// Counter deltas
	private long rxDelta = 0;
	private long txDelta = 0;

	private WifiProvider tetheringState = null;

	/**
	 * Holds names seen by reflection plus those loaded from preferences.
	 */
	private HashSet<String> knownInterfaces = null;

	/**
	 * Interface names by UID 1 = WIFI 2 = USB 3 = BT
	 */
	private HashMap<Integer, List<String>> interfacesByUid;

	/**
	 * knownInterfaces is created before loadInterfaceNames fills it. The table maps type code 1 to
	 * WiFi, 2 to USB and 3 to Bluetooth candidate interface names.
	 */
	public TetheringTraffic() {
		reflector = ServiceRegistry.getConnectivity().getConnectivityStatus();
		countersByUid = new HashMap<>(2);
		knownInterfaces = new HashSet<>();
		loadInterfaceNames();

		tetheringState = ServiceRegistry.getWifi();

		// Known tethering interface names by type
		interfacesByUid = new HashMap<>(3);

		List<String> wifiInterfaces = new ArrayList<String>();
		wifiInterfaces.add("wlan0");
		wifiInterfaces.add("wl0.1");
		wifiInterfaces.add("swlan0");
		interfacesByUid.put(1, wifiInterfaces);

		List<String> usbInterfaces = new ArrayList<String>();
		usbInterfaces.add("rndis0");
		usbInterfaces.add("usb0");
		interfacesByUid.put(2, usbInterfaces);

		List<String> btInterfaces = new ArrayList<String>();
		btInterfaces.add("bt-pan");
		btInterfaces.add("bnep0");
		interfacesByUid.put(3, btInterfaces);
	}

	/**
	 * uid 0 = NONE uid 1 = WIFI uid 2 = USB uid 3 = BLUETOOTH
	 * 
	 * @return tethering uid
	 */
	public Integer getUid() {
		return uid;
	}

	/**
	 * @return received byte delta
	 */
	public long getRxDelta() {
		return rxDelta;
	}

	/**
	 * @return transmitted byte delta
	 */
	public long getTxDelta() {
		return txDelta;
	}

	/**
	 * this method returns the known interfaces of tethering
	 * 
	 * @return String of the tethering interfaces seperated with '#', e.g. wlan0#p2p0
	 */
	public String getInterfaceNames() {
		// The names are joined with '#' in HashSet iteration order, which need not match insertion
		// order.
		if (knownInterfaces == null)
			return "";
		StringBuilder interfaceNames = new StringBuilder();
		for (String interfaceName : knownInterfaces) {
			if (interfaceNames.length() == 0) {
				interfaceNames.append(interfaceName);
			} else {
				interfaceNames.append("#").append(interfaceName);
			}
		}
		return interfaceNames.toString();
	}

	/**
	 * Updates the current tethering interface by reflection, if no tethering interface is found, gambling is taking action.
	 */
	public void updateTetheringState() {
		String interfaceName = findInterfaceByReflection(reflector);

		// no interface found by reflection
		if (interfaceName == null) {
			uid = 0;
			// Each type's candidates are probed; a USB or Bluetooth hit is accepted at once, while
			// a WiFi hit counts only if isWifiTethering confirms the hotspot is on, otherwise the
			// search moves to the next type.
			for (Integer tmpUid : interfacesByUid.keySet()) {
				interfaceName = guessInterface(interfacesByUid.get(tmpUid));
				if (interfaceName != null) {
					Logger.logInfo(logTag, "Gambling: Interface_UID: " + tmpUid + " Interface_Name: " + interfaceName);
					if (tmpUid.intValue() != 1) {
						uid = tmpUid;
						break;
					}
					// Gambling: Is interface for WIFI tethering?
					if (isWifiTethering()) {
						Logger.logInfo(logTag, "Gambling (WiFi): Interface_UID: " + tmpUid + " Interface_Name: " + interfaceName);
						uid = tmpUid;
						break;
					}
					Logger.logInfo(logTag, "WiFi tethering is inactive!");
				}
			}
		} else {
			// Match the determined interface to a specific uid
			boolean foundUid = false;
			// A reflected name is mapped to the type whose candidate list contains it.
			for (Integer iface_uid : interfacesByUid.keySet()) {
				List<String> interfaceNames = interfacesByUid.get(iface_uid);
				if (interfaceNames.contains(interfaceName)) {
					Logger.logInfo(logTag, "Reflection: Interface_UID: " + iface_uid + " Interface_Name: " + interfaceName);
					uid = iface_uid;
					foundUid = true;
					break;
				}
			}

			// No uid in interfacesByUid map found!
			if (!foundUid) {
				// 4 means generic tethering interface from Reflection
				uid = 4;
				Logger.logInfo(logTag, "A new Tethering interface occurs with name: " + interfaceName);
				// New Tethering interface: Is it for WIFI
				if (isWifiTethering()) {
					Logger.logInfo(logTag, "New Tethering interface is for WiFi.");
					uid = 1;
				}
			}

			// record the interface name if it is not known yet
			recordInterface(interfaceName);
		}

		if (interfaceName != null) {
			Logger.logInfo(logTag, "current UID: " + uid);
			// just update counters if user does not change tethering mode or
			// his
			// behavior came from the first start
			if ((interfaceName.equals(lastInterface) && uid == lastUid) || (rxDelta == 0 && txDelta == 0)) {
				if (!interfaceName.equals(lastInterface) || uid != lastUid) {
					resetCounters();
				}
				updateCounters(interfaceName, "TetheringTraffic_Uid_" + String.valueOf(uid));
			} else {
				resetCounters();
			}
			lastInterface = interfaceName;
		} else {
			// no tethering
			uid = 0;
			lastInterface = "unknown";
			resetCounters();
		}
		// Saved for the comparison in the next update.
		lastUid = uid;
	}

	/**
	 * Zeroes the deltas and clears the baseline map, so the next updateCounters call starts a new
	 * baseline.
	 */
	private void resetCounters() {
		rxDelta = 0;
		txDelta = 0;
		if (countersByUid == null) {
			countersByUid = new HashMap<>(2);
		}
		countersByUid.clear();
	}

	/**
	 * Returns true only when the WiFi radio is off and the access point is on.
	 */
	private boolean isWifiTethering() {
		boolean wifiEnabled = false;

		if (tetheringState != null) {
			wifiEnabled = tetheringState.isWifiEnabled();
		}

		boolean tetheringEnabled = ServiceRegistry.getWifi().isWifiApEnabled();

		if (!wifiEnabled && tetheringEnabled) {
			return true;
		}

		return false;
	}

	/**
	 * A stored value such as wlan0#p2p0 splits into two names; a null value leaves the set
	 * unchanged.
	 */
	private void loadInterfaceNames() {
		String interfaceNames = AppPrefs.getUnknownTetheringInterface();
		if (interfaceNames != null) {
			Logger.logInfo(logTag, "There are interface names: " + interfaceNames);
			String[] splitNames = interfaceNames.split("#");
			if (knownInterfaces == null)
				knownInterfaces = new HashSet<>(splitNames.length);
			for (String name : splitNames) {
				Logger.logInfo(logTag, "Interface name to add: " + name);
				if (!knownInterfaces.contains(name))
					knownInterfaces.add(name);
			}
		} else {
			Logger.logInfo(logTag, "There are no interface names.");
		}
	}

	/**
	 * Whenever a new name is added, the whole set is written back to preferences.
	 */
	private void recordInterface(String interfaceName) {
		if (knownInterfaces == null)
			knownInterfaces = new HashSet<>(1);
		if (!knownInterfaces.contains(interfaceName)) {
			Logger.logInfo(logTag, "Add occured interface name: " + interfaceName);
			knownInterfaces.add(interfaceName);
			AppPrefs.setUnknownTetheringInterface(getInterfaceNames());
		}
	}

	/**
	 * Reads the interface's cumulative counters. Right after a reset, they become the baseline and
	 * both deltas are 0. For example, with an rx baseline of 1,000 and a current value of 1,500,
	 * rxDelta is 500. The row is logged under the type name TetheringTraffic_Uid_<uid>.
	 */
	private void updateCounters(String interfaceName, String type) {

		Logger.logInfo(logTag, "Tethering is active and interface name is valid. Interface name: " + interfaceName);

		// Get current traffic counter
		long rx = ManualStatsUtil.getRxBytes(interfaceName);
		long tx = ManualStatsUtil.getTxBytes(interfaceName);

		if (countersByUid == null) {
			countersByUid = new HashMap<>(2);
		}
		if (countersByUid.isEmpty()) {
			// initialize the tethering counter
			countersByUid.put(1, rx);
			countersByUid.put(2, tx);

			Logger.logInfo(logTag, "mRxTetheringCounter = " + countersByUid.get(1));
			Logger.logInfo(logTag, "mTxTetheringCounter = " + countersByUid.get(2));
		}

		/**
		 * Calculate deltas
		 */
		rxDelta = 0;
		txDelta = 0;
		if (countersByUid != null && countersByUid.containsKey(1)) {
			Logger.logInfo(logTag, "TETHERING_Rx_UID is available.");
			rxDelta = rx - countersByUid.get(1);
		}
		if (countersByUid != null && countersByUid.containsKey(2)) {
			Logger.logInfo(logTag, "TETHERING_Tx_UID is available.");
			txDelta = tx - countersByUid.get(2);
		}


		Logger.logInfo(logTag, "deltaRxTethering = " + rxDelta);
		Logger.logInfo(logTag, "deltaTxTethering = " + txDelta);

		String date = DateUtils.formatDateTime(SystemStats.getCurrentTimeMillis());

		String[] values = { date, interfaceName, Long.toString(rx), Long.toString(tx), Long.toString(rxDelta), Long.toString(txDelta) };

		List<String[]> dataList = new ArrayList<>(1);
		dataList.add(values);
		if (type != null) {
			Logger.sendRadioOptLog(type, "Time,Interface,RxBytes,TxBytes,Rx_Bytes_delta,Tx_Bytes_delta", dataList);
		}
	}

	@Nullable
	private String findInterfaceByReflection(ReflectionHelper reflector) {
		String interfaceName = null;
		
		String[] tetheredInterfaces = null;
		// On SDK 24 and above, or without a connectivity helper, this returns null and
		// updateTetheringState falls back to probing the name table.
		if (reflector != null && ServiceRegistry.getSdkVersion() < 24) {
			Method method = reflector.findMethod("getTetheredIfaces", new Class[0]);
			if(method != null) {

				Logger.logInfo(logTag, " Method available by reflection.");

				try {
					// The first reported name that also exists under /sys/class/net is used;
					// reflection errors are logged and also yield null.
					tetheredInterfaces = (String[]) method.invoke(reflector.getTarget());
					if (tetheredInterfaces != null) {
						for (String tmpInterfaceName : tetheredInterfaces) {
							Logger.logInfo(logTag, " Interface name found by reflection: " + tmpInterfaceName);
							if (interfaceExists(tmpInterfaceName)) {
								interfaceName = tmpInterfaceName;
								break;
							}
						}
						if (interfaceName == null) {
							Logger.logInfo(logTag, " No interface name found by reflection.");
						}
					}
				} catch (IllegalAccessException e) {
					Logger.logInfo(logTag, e.toString());
				} catch (InvocationTargetException e) {
					Logger.logInfo(logTag, e.toString());
					Logger.logInfo(logTag, e.getCause().toString());
				}
			}
		}
		return interfaceName;
	}

	/**
	 * A result is returned only when exactly one candidate exists. If, say, both wlan0 and swlan0
	 * are present, the result is null, as it is when none exist.
	 */
	private String guessInterface(List<String> interfaceNames) {
		if (interfaceNames == null)
			return null;

		String result = null;
		List<String> existingInterfaces = new ArrayList<>();
		for (String name : interfaceNames) {
			if (interfaceExists(name)) {
				existingInterfaces.add(name);
			}
		}
		if (existingInterfaces.size() == 0) {
			Logger.logInfo(logTag, "Gambling unsuccessful. No interface found.");
		} else if (existingInterfaces.size() == 1) {
			Logger.logInfo("RO.DataTrace", "Gambling successful with the interface name: " + existingInterfaces.get(0));
			Logger.logInfo(logTag, "Gambling successful with the interface name: " + existingInterfaces.get(0));
			result = existingInterfaces.get(0);
		} else {
			Logger.logInfo(logTag, "Gambling find more than one interface name. No interface name will be used!");
		}
		return result;
	}

	/**
	 * An interface counts as present when a /sys/class/net/<name> entry exists.
	 */
	private boolean interfaceExists(String filename) {
		File tmpFile = new File("/sys/class/net/" + filename);
		boolean exists = tmpFile.exists();
		Logger.logInfo(logTag, "doesFileExist - file: " + filename + " exists: " + exists);
		return exists;
	}
}
