package com.tm.monitor.callrecord.phonenumber;

/**
 * A wrapper for the classification results.
 */
public class PhoneNumberInfo {

    /**
     * A freshly created info, as returned whenever classification fails, reports UNKNOWN for both
     * kinds and an empty location.
     */
    private PhoneNumberClassifier.Locality locality = PhoneNumberClassifier.Locality.UNKNOWN;
    private PhoneNumberClassifier.NumberType numberType = PhoneNumberClassifier.NumberType.UNKNOWN;
    /**
     * Country code and geographical area code of the number, formatted as "+cc-area".
     * Empty if no area code was found.
     */
    private String location = "";

    public PhoneNumberClassifier.Locality getLocality() {
        return locality;
    }

    public void setLocality(PhoneNumberClassifier.Locality locality) {
        this.locality = locality;
    }

    public PhoneNumberClassifier.NumberType getNumberType() {
        return numberType;
    }

    public void setNumberType(PhoneNumberClassifier.NumberType numberType) {
        this.numberType = numberType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
