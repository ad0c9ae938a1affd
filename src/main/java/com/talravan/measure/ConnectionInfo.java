package com.talravan.measure;

import android.net.wifi.WifiInfo;

import com.tm.monitor.TMCoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.netstate.NetworkHelper;
import com.tm.platform.ServiceRegistry;

/**
 * Snapshot of the current connection. The name holds the SSID on Wi-Fi and the operator name on
 * mobile. A value of -1 means the field was never set.
 */
public class ConnectionInfo {


    // ----------------------------------------------------
    // Class members
    // ----------------------------------------------------

    private int transport = -1;

    /**
     * This stays -1 for Wi-Fi, because create only sets it on the mobile path.
     */
    private int networkType = -1;

    /**
     * The default is empty rather than null, so callers can use the name without a null check.
     */
    private String networkName = "";


    // ----------------------------------------------------
    // Class protected/public methods
    // ----------------------------------------------------

    public int getTransport() {
        return transport;
    }

    public int getNetworkType() {
        return networkType;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setTransport(int transport) {
        this.transport = transport;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }


    /**
     * Cria nova instância
     *
     * @param isWifi indica o tipo de rede
     *
     * @return instância criada
     */
    public static ConnectionInfo create(boolean isWifi) {
        ConnectionInfo connectionInfo = new ConnectionInfo();

        connectionInfo.setTransport(isWifi ? 1 : 0);  // 1 = Wifi, 0 = phone
        // On Wi-Fi only the transport and name are set. The network type keeps its -1 default.
        if (isWifi) {
            // se a flag estiver ativada, tenta obter o SSID; caso contrário, seta como vazio
            connectionInfo.setNetworkName(TMCoreMediator.getFeatureFlags().isWifiSsid() ? readSsid() : "");
        } else {
            connectionInfo.setNetworkType(NetworkTypes.getCurrentNetworkType());
            connectionInfo.setNetworkName(NetworkHelper.getNetworkOperator().getOperatorName());
        }
        return connectionInfo;
    }




    // ----------------------------------------------------
    // Class private methods
    // ----------------------------------------------------


    /**
     * Obtém o nome da rede wifi conectada (SSID)
     *
     * @return string com nome da rede wifi conectada
     */
    private static String readSsid() {
        // This never returns null. It returns empty when there is no WifiInfo or it reports no
        // SSID.
        String ssid = null;
        WifiInfo wifiInfo = ServiceRegistry.getWifi().getConnectionInfo();
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        return ssid != null ? ssid : "";
    }


}
