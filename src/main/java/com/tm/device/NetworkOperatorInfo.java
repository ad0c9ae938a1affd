package com.tm.device;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to save the information of the connected Network Operator.
 * <p>
 * This class can be serialized to JSON
 */
public class NetworkOperatorInfo {

    public enum OperatorType {
        UNKNOWN(-1),
        SIM(0),
        NETWORK(1);

        private final int code;

        OperatorType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static OperatorType fromCode(int value) {
            switch (value) {
                case 0:
                    return SIM;
                case 1:
                    return NETWORK;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * -1 and empty strings mark values that were not set. isValid needs mcc above 0 and mnc of 0
     * or more.
     */
    private OperatorType type = OperatorType.UNKNOWN;

    private int mcc = -1;
    private int mnc = -1;

    private String operator = "";
    private String operatorName = "";
    private String countryCode = "";

    public NetworkOperatorInfo() {
    }

    public NetworkOperatorInfo(OperatorType type) {
        this.type = type;
    }

    public int getMcc() {
        return mcc;
    }

    /**
     * A null operator is ignored and keeps the previous values. Otherwise the string is also
     * parsed into mcc and mnc.
     */
    public NetworkOperatorInfo setOperator(String newOperator) {

        if (newOperator != null) {
            this.operator = newOperator;
            parseOperator(newOperator);
        }
        return this;
    }

    public NetworkOperatorInfo setMcc(int mccValue) {
        this.mcc = mccValue;
        return this;
    }

    public int getMnc() {
        return mnc;
    }

    public NetworkOperatorInfo setOperatorName(String operatorName) {

        if (operatorName != null) {
            this.operatorName = operatorName;
        }
        return this;
    }

    public NetworkOperatorInfo setMnc(int mncValue) {
        this.mnc = mncValue;
        return this;
    }

    public String getOperator() {

        // Once mcc and mnc are valid the operator is built from them, without zero padding, and
        // the stored operator string is left as is: mcc 234 and mnc 5 give "2345".
        if (mcc > 0 && mnc >= 0) {
            return mcc + "" + mnc;
        }

        return operator;
    }

    public NetworkOperatorInfo setCountryCode(String countryCode) {

        if (countryCode != null) {
            this.countryCode = countryCode;
        }
        return this;
    }

    public String getOperatorName() {
        return operatorName;
    }

    /**
     * From a given operator string 23405 where the first
     * three values (234) is the MCC and the last two values
     * (05) is the MNC.
     *
     * @param operator the string representation of the connected operator
     */
    private void parseOperator(String operator) {

        try {
            // Strings shorter than 4 leave mcc and mnc unchanged, and "23405" gives mcc 234 and
            // mnc 5. If the MNC part is not numeric, mcc has already been updated when the error
            // is logged.
            if (operator != null && operator.length() >= 4) {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3));
            }
        } catch (Exception ex) {
            Logger.logErrorFor(NetworkOperatorInfo.class, ex);
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPlmn() {

        String plmn = "";

        if (mcc > 0 && mnc >= 0) {

            String tmpMcc = String.valueOf(mcc);
            // An MNC below 10 is padded to two digits: mcc 234 with mnc 5 gives "23405", and with
            // mnc 15 gives "23415".
            if (mnc < 10) {
                plmn = tmpMcc + "0" + String.valueOf(mnc);
            } else {
                plmn = tmpMcc + String.valueOf(mnc);
            }
        }

        return plmn;
    }

    public boolean isValid() {
        return mcc > 0 && mnc >= 0;
    }

    /**
     * Validity of mcc and mnc does not matter. Mcc and mnc are not compared
     * themselves, only the type and the three strings.
     */
    @Override
    public boolean equals(Object obj) {

        NetworkOperatorInfo newObj;
        if (obj instanceof NetworkOperatorInfo) {
            newObj = (NetworkOperatorInfo) obj;
        } else {
            newObj = null;
        }

        return newObj != null &&
                (newObj.type.equals(type) && newObj.operator.equals(operator) &&
                newObj.operatorName.equals(operatorName) && newObj.countryCode.equals(countryCode));
    }

    @Override
    public int hashCode() {

        // Uses the same fields as equals, so equal objects hash alike.
        int retAddr = 1 * 2 + operator.hashCode();
        retAddr = retAddr * 3 + operatorName.hashCode();
        retAddr = retAddr * 5 + countryCode.hashCode();
        retAddr = retAddr * 7 + type.hashCode();

        return retAddr;
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("type", type.getCode());
            json.put("mcc", mcc);
            json.put("mnc", mnc);
            // getOperator may build the operator from mcc and mnc.
            json.put("op", getOperator());
            json.put("opName", operatorName);
            json.put("cc", countryCode);
        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        }
        return json;
    }

    public static NetworkOperatorInfo fromJson(String val) {

        NetworkOperatorInfo n = new NetworkOperatorInfo(OperatorType.UNKNOWN);

        // Null, empty or unparsable input yields an UNKNOWN instance with defaults. Fields are set
        // directly, so op is not parsed again, and an unknown type code maps to UNKNOWN.
        if (val != null && val.length() > 0) {
            try {
                final JSONObject json = new JSONObject(val);
                n.type = OperatorType.fromCode(json.optInt("type", -1));
                n.mcc = json.optInt("mcc", -1);
                n.mnc = json.optInt("mnc", -1);
                n.operator = json.optString("op", "");
                n.operatorName = json.optString("opName", "");
                n.countryCode = json.optString("cc", "");
            } catch (JSONException e) {
                TMCoreMediator.reportError(e);
            }
        }

        return n;
    }
}
