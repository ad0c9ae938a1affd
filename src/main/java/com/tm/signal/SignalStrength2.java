/*
 * Holds one signal strength sample with the network type, time, operator info and service types
 * that were current when it was built. Instances come from a platform SignalStrength, from a
 * CellSignalStrength through the subclasses chosen in fromCellInfo, or empty from the default
 * constructor. The value 99 marks an unknown dBm or ASU level. toLogString writes a compact entry
 * whose radio part comes from appendDetails, which subclasses replace.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

import com.tm.cell.CellRecord;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.NetworkClass;
import com.tm.network.NetworkTypes.RadioType;
import com.tm.device.NetworkOperatorInfo;
import com.tm.f.sim.ServiceTypeResolver;
import com.tm.platform.ServiceRegistry;
import com.tm.util.DateUtils;

import java.util.HashSet;

public class SignalStrength2 {

    protected String signalName = "ROSignalStrength";
    /**
     * -1 marks CDMA and EVDO values that were never read, and 99 an unknown ASU level or dBm;
     * isUnknown depends on dbm staying 99.
     */
    int cdmaDbm = -1,
            cdmaEcio = -1,
            evdoDbm = -1,
            evdoEcio = -1,
            evdoSnr = -1,
            asuLevel = 99,
            dbm = 99;

    String rawString ="";

    private int networkType;
    private NetworkOperatorInfo cellLocation;
    private HashSet<CellRecord.ServiceType> supportedTypes = new HashSet<>();
    private long timestamp;


    enum RadioLabel {
        UNKNOWN("na"),
        GSM("sg"),
        WCDMA("sg"),
        LTE("LTEsig2"),
        CDMA("s1");

        private String label = "";

        RadioLabel(String val) {
            label = val;
        }

        String getLabel() {
            return label;
        }
    }


    /**
     * Reads the network type, time and operator at construction, so a sample describes the state
     * when it was created, not when its values are later read.
     */
    public SignalStrength2() {
        this.supportedTypes.add(CellRecord.ServiceType.UNKNOWN);

        this.networkType = NetworkTypes.getCurrentNetworkType();
        this.timestamp = SystemStats.getCurrentTimeMillis();
        this.cellLocation = NetworkHelper.getNetworkOperator();

        this.supportedTypes = ServiceTypeResolver.getServiceTypes(this.cellLocation);
    }

    @TargetApi(17)
    protected SignalStrength2(CellSignalStrength cellSignalStrength) {
        // this() runs first so the context fields are set before the measured values replace the
        // defaults.
        this();
        if (cellSignalStrength != null) {
            this.asuLevel = cellSignalStrength.getAsuLevel();
            this.dbm = cellSignalStrength.getDbm();
        }
    }

    /**
     * Reads the values from a fully instantiated {@link android.telephony.SignalStrength}
     * @param signalStrength the signal strength to read from, may be null
     */
    @SuppressWarnings("deprecation")
    public SignalStrength2(SignalStrength signalStrength) {
        this();
        if (signalStrength != null) {
            this.rawString = signalStrength.toString();
            this.asuLevel = signalStrength.getGsmSignalStrength();

            // networkType was already set by this(), so the dBm is derived for the network type
            // current at construction.
            this.dbm = parseDbm(signalStrength, this.networkType);

            this.cdmaDbm = signalStrength.getCdmaDbm();
            this.cdmaEcio = signalStrength.getCdmaEcio();

            this.evdoDbm = signalStrength.getEvdoDbm();
            this.evdoEcio = signalStrength.getEvdoEcio();
            this.evdoSnr = signalStrength.getEvdoSnr();
        }
    }

    /**
     * Wraps the applicable {@link CellSignalStrength} object of the cell info into a {@link SignalStrength2}
     * @param cellInfo the cell info for which to compute the signal strength for
     */
    @TargetApi(18)
    public static SignalStrength2 fromCellInfo(CellInfo cellInfo) {
        // Below SDK 18, for null, or for a cell type not listed here, the result is an empty
        // sample whose dbm is 99.
        if (cellInfo != null && ServiceRegistry.getSdkVersion() >= 18) {
            if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm gsm = (CellInfoGsm) cellInfo;
                return new GsmSignalStrength(gsm.getCellSignalStrength());
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellInfoWcdma wcdma = (CellInfoWcdma) cellInfo;
                return new WcdmaSignalInfo(wcdma.getCellSignalStrength());
            } else if (cellInfo instanceof CellInfoLte) {
                CellInfoLte lte = (CellInfoLte) cellInfo;
                return new LteSignalInfo(lte.getCellSignalStrength());
            } else if (cellInfo instanceof CellInfoCdma) {
                CellInfoCdma cdma = (CellInfoCdma) cellInfo;
                return new CdmaSignalStrength(cdma.getCellSignalStrength());
            }
        }
        return new SignalStrength2();
    }

    public void setCellLocation(NetworkOperatorInfo cellLocation) {
        this.cellLocation = cellLocation;
    }

    public NetworkOperatorInfo getCellLocation() {
        return this.cellLocation;
    }

    public boolean isUnknown() {
        return dbm == 99;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @SuppressWarnings("WeakerAccess")
    public int getNetworkType() {
        return this.networkType;
    }

    @SuppressWarnings("WeakerAccess")
    public int getDbm() {
        return dbm;
    }

    public String toLogString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("rosig{");
        // For an LTE sample the entry looks like rosig{ts{time}nwt{13}LTEsig2{raw text}}.
        sb.append("ts{").append(DateUtils.formatTimeWithOffset(timestamp)).append("}");
        sb.append("nwt{").append(networkType).append("}");
        appendDetails(sb);

        sb.append("}");

        return sb.toString();
    }

    int getUnknownLevel() {
        return 99;
    }

    @Override
    public String toString() {
        return rawString;
    }

    void appendDetails(StringBuilder sb) {

        RadioType rt;
        try {
            // LTE and IWLAN log the raw text, the GSM and WCDMA families log the ASU level under
            // the same sg label, and any other type logs the CDMA and EVDO dBm pair. A failure is
            // reported and leaves sb without a radio part.
            rt = RadioType.fromCode(networkType);
            switch (rt) {

                case IWLAN:
                case LTE:
                case LTE_CA:
                    sb.append(RadioLabel.LTE.getLabel()).append("{").append(rawString).append("}");
                    break;

                case GPRS:
                case EDGE:
                case GSM:
                    sb.append(RadioLabel.GSM.getLabel()).append("{").append(asuLevel).append("}");
                    break;

                case HSDPA:
                case HSPA:
                case HSPAP:
                case HSUPA:
                case UMTS:
                    sb.append(RadioLabel.WCDMA.getLabel()).append("{").append(asuLevel).append("}");
                    break;

                default:
                    sb.append(RadioLabel.CDMA.getLabel()).append("{").append(cdmaDbm).append("#").append(evdoDbm).append("}");

                    break;
            }

        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);

        }
    }

    /**
     * Maps ASU to dBm as -113 + 2 * asu, so ASU 20 gives -73 and ASU 0 gives -113; -1 and 99 both
     * map to 99.
     */
    private int asuToDbm(int value) {
       return  (value != -1 && value != 99) ? -113 + 2 * value : 99;
    }

    @SuppressWarnings("deprecation")
    private int parseDbm(SignalStrength signalStrength, int networkType) {
        int sig = 99;

        try {
            if (signalStrength == null)
                return sig;

            // Cases are network type codes, named by the comments above each group; a type with no
            // branch and no GSM signal keeps 99.
            switch (networkType) {
                // unknown, iDEN, eHRPD
                case 0:
                case 11:
                case 14:

                    break;

                // GPRS, EDGE, UMTS, HSDPA, HSUPA, HSPA, HSPA+
                case 1:
                case 2:
                case 3:
                case 8:
                case 9:
                case 10:
                case 15:

                    sig = asuToDbm(signalStrength.getGsmSignalStrength());

                    // Only a value strictly between -113 and -1 is kept. ASU 0 gives -113 and ASU
                    // 99 gives 99, so both fail and the dBm is searched for in the text form
                    // instead.
                    if (sig < -1 && sig > -113)
                        break;

                    sig = parseDbmForType(networkType, signalStrength.toString());

                    break;

                // CDMA, 1xRTT
                case 4:
                case 7:

                    sig = signalStrength.getCdmaDbm();
                    break;

                // EVDO 0, A, B
                case 5:
                case 6:
                case 12:

                    sig = signalStrength.getEvdoDbm();
                    break;

                // LTE
                case 13:
                    // LTE dBm is parsed from the text form by SignalParser, which caches the token
                    // position between samples.
                    sig = SignalParser.parseSignal(signalStrength.toString());
                    break;

                default:
                    if (signalStrength.isGsm())
                        sig = asuToDbm(signalStrength.getGsmSignalStrength());
            }

        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }

        return sig;
    }

    /**
     * Searches the text only for the 2G, 3G and 4G classes, with bounds -113 to -40 or -120 to
     * -40. The result is then limited to -130 to -30, so anything outside that range returns 99,
     * as does finding nothing.
     */
    private int parseDbmForType(int networkType, String signalString) {
        final int invalid = 99;
        int min;
        int max;
        int sig = invalid;

        NetworkClass nc = NetworkTypes.getNetworkClassForCode(networkType);
        if (nc == NetworkClass.CLASS_2G || nc == NetworkClass.CLASS_3G) {
            min = -113;
            max = -40;
            sig = findDbmInRange(signalString, max, min);

        } else if (nc == NetworkClass.CLASS_4G) {
            min = -120;
            max = -40;
            sig = findDbmInRange(signalString, max, min);
        }

        max = -30;
        min = -130;

        if (sig > max || sig < min)
            sig = invalid;

        return sig;
    }

    /**
     * Returns the first space-separated token that parses as an integer within [min, max], or 99
     * otherwise; strings with 13 or fewer tokens are not searched at all.
     */
    private int findDbmInRange(String signalString, int max, int min) {
        int sig = 99;

        final String replace = " ";
        final int splitCount = 13;

        final String[] split = signalString.split(replace);

        if (split.length > splitCount) {
            for (String s : split) {
                try {
                    int val = Integer.parseInt(s);
                    if (val > max || val < min)
                        continue;

                    sig = val;
                    break;
                } catch (NumberFormatException ignore) {
                }
            }

        }

        return sig;
    }

    /**
     * Filled by ServiceTypeResolver in the constructor; SignalStrengthMeter, for one, reports only
     * samples whose set contains DATA.
     */
    public HashSet<CellRecord.ServiceType> getSupportedTypes() {
        return this.supportedTypes;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean supportsType(CellRecord.ServiceType type) {
        return this.supportedTypes.contains(type);
    }
}
