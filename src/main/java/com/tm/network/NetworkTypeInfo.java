/*
 * Holds a radio type code together with its display name and network class. All three are set in
 * the constructor and only read afterwards; NetworkTypes uses these objects as the values of its
 * lookup table.
 */
package com.tm.network;

public class NetworkTypeInfo {
	private int typeId = 0;
	private String typeName = "UNKNOWN";
	private NetworkTypes.NetworkClass networkClass = NetworkTypes.NetworkClass.UNKNOWN;

	public NetworkTypeInfo(int typeId, String typeName, NetworkTypes.NetworkClass cls) {
		this.typeId = typeId;
		this.typeName = typeName;
		this.networkClass = cls;
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * @return the networkClass
	 */
	public NetworkTypes.NetworkClass getNetworkClass() {
		return networkClass;
	}
}
