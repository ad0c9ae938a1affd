/*
 * Maps numeric radio type codes to display names and coarse network classes, and reads the current
 * cellular network type from platform services. Lookups turn a code into a RadioType through
 * fromCode, then read a static table of NetworkTypeInfo entries that is built on first use and
 * shared by all callers. The current type comes from the telephony provider first. When that gives
 * 0, it comes from the subtype of the active connection, if that connection is mobile. Failures
 * are caught and become 0 or UNKNOWN; all methods except getTypeNameForCode also report them to
 * the mediator.
 */
package com.tm.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;

import java.util.HashMap;

/**
 * Network types with their text representation and network class.
 */
public class NetworkTypes {	
	/**
	 * Stays null until the first getTypeMap call fills it through initTypeMap; after that it is
	 * only read, under the class lock.
	 */
	private static HashMap<RadioType, NetworkTypeInfo> typeCache = null;

	/**
	 * @return the name of the given type as string representation
	 */
	public static String getTypeNameForCode(int typeCode) {
		// Codes without a case in fromCode come back as RadioType.UNKNOWN, so for example 42
		// yields "UNKNOWN"; the catch only covers failures in the lookup itself.
		try {
			return getTypeName(RadioType.fromCode(typeCode));
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	/**
	 * Returns the table's display name, which can differ from the constant name (HSPAP gives
	 * "HSPA+"); any type not in the table, including null, gives "UNKNOWN".
	 */
	public static String getTypeName(RadioType type) {
		HashMap<RadioType, NetworkTypeInfo> types = getTypeMap();
		if (types.containsKey(type)) {
			return types.get(type).getTypeName();
		}
		return "UNKNOWN";
	}

	public enum TransportType {
		MOBILE, WIFI, ALL
	}

	/**
	 * A 0 from the telephony step (no provider, no known type, or an error) falls back to the
	 * active connection's mobile subtype; the result is 0 when both steps give nothing.
	 */
	public static int getCurrentNetworkType() {
		try {
			int type = NetworkTypes.getCellNetworkType();
			if (type != 0)
				return type;
			return NetworkTypes.getMobileSubtype();
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
		return 0;
	}

	public static int getCellNetworkType() {
		try {
			// A missing telephony provider is treated like an unknown type and gives 0, not an
			// error report.
			TelephonyProvider telProv = ServiceRegistry.getTelephony();
			if (telProv == null) {
				return 0;
			}
			return telProv.getNetworkType();
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
		return 0;
	}

	/**
	 * @return the cellular network subtype of the active network
	 */
	public static int getMobileSubtype() {
		// Only an active connection of mobile type gives its subtype; no active connection, or a
		// WiFi or other type, gives 0.
		try {
			NetworkInfo network = ServiceRegistry.getConnectivity().getActiveNetworkInfo();
			if (network == null) {
				return 0;
			}
			switch (network.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					return network.getSubtype();
				default:
					return 0;
			}
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
		return 0;
	}

	/**
	 * Returns the network class for the given telephony type.
	 * 
	 * @param typeCode
	 *            the telephony type from RadioType
	 * @return the network class which can be 2G, 3G, 4G, WIFI or UNKNOWN
	 */
	public static NetworkClass getNetworkClassForCode(int typeCode) {
		// The code goes through fromCode, so unmapped codes land on the UNKNOWN entry; for example
		// 13 gives LTE and CLASS_4G, and -1 gives CLASS_WIFI.
		try {
			HashMap<RadioType, NetworkTypeInfo> types = getTypeMap();
			RadioType code = RadioType.fromCode(typeCode);
			if (types.containsKey(code)) {
				return types.get(code).getNetworkClass();
			}
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
		return NetworkClass.UNKNOWN;
	}

	/**
	 * Synchronized so that two concurrent first callers cannot both build the table; it returns
	 * the shared map itself, which callers only read.
	 */
	private synchronized static HashMap<RadioType, NetworkTypeInfo> getTypeMap() {
		if (typeCache == null) {
			initTypeMap();
		}
		return typeCache;
	}

	/**
	 * Adds one entry for each of the 21 RadioType constants. A constant added to the enum without
	 * an entry here would get "UNKNOWN" as its name and UNKNOWN as its class.
	 */
	private synchronized static void initTypeMap() {
		typeCache = new HashMap<>(20);
		typeCache.put(RadioType.UNKNOWN, new NetworkTypeInfo(RadioType.UNKNOWN.getCode(), "UNKNOWN", NetworkClass.UNKNOWN));
		typeCache.put(RadioType.GPRS, new NetworkTypeInfo(RadioType.GPRS.getCode(), "GPRS", NetworkClass.CLASS_2G));
		typeCache.put(RadioType.EDGE, new NetworkTypeInfo(RadioType.EDGE.getCode(), "EDGE", NetworkClass.CLASS_2G));
		typeCache.put(RadioType.UMTS, new NetworkTypeInfo(RadioType.UMTS.getCode(), "UMTS", NetworkClass.CLASS_3G));
		typeCache.put(RadioType.HSDPA, new NetworkTypeInfo(RadioType.HSDPA.getCode(), "HSDPA", NetworkClass.CLASS_3G));
		typeCache.put(RadioType.HSUPA, new NetworkTypeInfo(RadioType.HSUPA.getCode(), "HSUPA", NetworkClass.CLASS_3G));
		typeCache.put(RadioType.HSPA, new NetworkTypeInfo(RadioType.HSPA.getCode(), "HSPA", NetworkClass.CLASS_3G));
		typeCache.put(RadioType.HSPAP, new NetworkTypeInfo(RadioType.HSPAP.getCode(), "HSPA+", NetworkClass.CLASS_3G));
		typeCache.put(RadioType.IDEN, new NetworkTypeInfo(RadioType.IDEN.getCode(), "IDEN", NetworkClass.CLASS_2G));
		typeCache.put(RadioType.CDMA, new NetworkTypeInfo(RadioType.CDMA.getCode(), "CDMA", NetworkClass.CLASS_2G));
		typeCache.put(RadioType.EVDO_0, new NetworkTypeInfo(RadioType.EVDO_0.getCode(), "CDMA - EvDo rev. 0", NetworkClass.CLASS_3G));
		typeCache.put(RadioType.EVDO_A, new NetworkTypeInfo(RadioType.EVDO_A.getCode(), "CDMA - EvDo rev. A", NetworkClass.CLASS_3G));
		typeCache.put(RadioType.EVDO_B, new NetworkTypeInfo(RadioType.EVDO_B.getCode(), "CDMA - EvDo rev. B", NetworkClass.CLASS_3G));
		// Some display names are longer than the constant name, for example RTT shows as "CDMA -
		// 1xRTT".
		typeCache.put(RadioType.RTT, new NetworkTypeInfo(RadioType.RTT.getCode(), "CDMA - 1xRTT", NetworkClass.CLASS_2G));
		typeCache.put(RadioType.EHRPD, new NetworkTypeInfo(RadioType.EHRPD.getCode(), "EHRPD", NetworkClass.CLASS_3G));
		typeCache.put(RadioType.LTE, new NetworkTypeInfo(RadioType.LTE.getCode(), "LTE", NetworkClass.CLASS_4G));
		typeCache.put(RadioType.GSM, new NetworkTypeInfo(RadioType.GSM.getCode(), "GSM", NetworkClass.CLASS_2G));
		typeCache.put(RadioType.TD_SCDMA, new NetworkTypeInfo(RadioType.TD_SCDMA.getCode(), "TD_SCDMA", NetworkClass.CLASS_3G));
		typeCache.put(RadioType.IWLAN, new NetworkTypeInfo(RadioType.IWLAN.getCode(), "IWLAN", NetworkClass.CLASS_4G));
		typeCache.put(RadioType.LTE_CA, new NetworkTypeInfo(RadioType.LTE_CA.getCode(), "LTE_CA", NetworkClass.CLASS_4G));
		typeCache.put(RadioType.WIFI, new NetworkTypeInfo(RadioType.WIFI.getCode(), "WIFI", NetworkClass.CLASS_WIFI));
	}


	/**
	 * Coarse buckets returned by getNetworkClassForCode; each table entry places its radio type in
	 * exactly one of them.
	 */
	public enum NetworkClass {
		UNKNOWN,
		CLASS_2G,
		CLASS_3G,
		CLASS_4G,
		CLASS_WIFI
	}

	/**
	 * The radio codes are 0 to 19 in declaration order, and WIFI uses -1 so it cannot collide with
	 * any of them.
	 */
	public enum RadioType {
		UNKNOWN(0),
		GPRS(1),
		EDGE(2),
		UMTS(3),
		CDMA(4),
		EVDO_0(5),
		EVDO_A(6),
		RTT(7),
		HSDPA(8),
		HSUPA(9),
		HSPA(10),
		IDEN(11),
		EVDO_B(12),
		LTE(13),
		EHRPD(14),
		HSPAP(15),
		GSM(16),
		TD_SCDMA(17),
		IWLAN(18),
		LTE_CA(19),
		WIFI(-1);

		/**
		 * The ordinal equals this code for every constant except WIFI, but lookups by number go
		 * through fromCode, never through the ordinal.
		 */
		private final int code;

		RadioType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * An explicit switch rather than indexing by ordinal, so -1 maps to WIFI; any other
		 * unlisted code, such as 20 or -2, becomes UNKNOWN instead of throwing.
		 */
		public static RadioType fromCode(int code) {
			switch (code) {
				case   0: return RadioType.UNKNOWN;
				case   1: return RadioType.GPRS;
				case   2: return RadioType.EDGE;
				case   3: return RadioType.UMTS;
				case   4: return RadioType.CDMA;
				case   5: return RadioType.EVDO_0;
				case   6: return RadioType.EVDO_A;
				case   7: return RadioType.RTT;
				case   8: return RadioType.HSDPA;
				case   9: return RadioType.HSUPA;
				case  10: return RadioType.HSPA;
				case  11: return RadioType.IDEN;
				case  12: return RadioType.EVDO_B;
				case  13: return RadioType.LTE;
				case  14: return RadioType.EHRPD;
				case  15: return RadioType.HSPAP;
				case  16: return RadioType.GSM;
				case  17: return RadioType.TD_SCDMA;
				case  18: return RadioType.IWLAN;
				case  19: return RadioType.LTE_CA;
				case  -1: return RadioType.WIFI;
				default: return RadioType.UNKNOWN;
			}
		}
	}

}
