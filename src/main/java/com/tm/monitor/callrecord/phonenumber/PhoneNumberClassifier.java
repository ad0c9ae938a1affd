package com.tm.monitor.callrecord.phonenumber;

import android.util.Pair;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Classifies a given phone number by locality and number type and derives the country and
 * area code prefix of the number.
 */
public class PhoneNumberClassifier {
    /**
     * The locality type compared to the default country.
     */
    public enum Locality {
        /**
         * getCode returns the int given here; UNKNOWN is -1.
         */
        UNKNOWN(-1),
        /**
         * International level.
         */
        INTERNATIONAL(0),
        /**
         * National level (default country).
         */
        NATIONAL(1),
        ;

        private final int code;

        Locality(int code) {
            this.code = code;
        }

        /**
         * @return Int representation of the current state.
         */
        public int getCode() {
            return this.code;
        }
    }

    /**
     * The type of the phone.
     */
    public enum NumberType {
        UNKNOWN(-1),
        /**
         * Fixed phone.
         */
        FIXED_LINE(0),
        /**
         * Mobile phone.
         */
        MOBILE(1),
        /**
         * Either a fixed line or a mobile phone.
         */
        FIXED_LINE_OR_MOBILE(2);

        private final int code;

        NumberType(int code) {
            this.code = code;
        }

        /**
         * @return Int representation of the current state.
         */
        public int getCode() {
            return this.code;
        }
    }

    /**
     * Replaces the last digits of a number with fixed ones. Numbers shorter than 4 characters
     * are returned directly.
     *
     * @param number The number to mask.
     * @return Masked number, or an empty string for null.
     */
    public static String maskNumber(String number) {
        // Examples: "12345" becomes "12323", "1234567" becomes "1234234", and "0301234567" becomes
        // "0301232345".
        if (number == null) return "";
        int length = number.length();
        if (length < 4) return number;
        if (length < 6) return number.substring(0, length - 2) + "23";
        if (length < 8) return number.substring(0, length - 3) + "234";

        return number.substring(0, length - 4) + "2345";
    }

    /**
     * Classifies the number and tries to retrieve the location if the number contains a country
     * and area code.
     *
     * @param rawNumber         The number as a string (not formatted).
     * @param defaultCountryISO The default country ISO code.
     * @return A data structure with all the information about number type, locality and location.
     */
    public PhoneNumberInfo classify(String rawNumber, String defaultCountryISO) {
        String cleansedNumber = digitsOnly(rawNumber);

        // At least two characters are required because extractCountryCode reads the first two.
        if (cleansedNumber == null || cleansedNumber.length() < 2) {
            return new PhoneNumberInfo();
        }

        return classifyNumber(cleansedNumber, defaultCountryISO);
    }

    private Pair<Integer, String> extractCountryCode(String cleansedNumber, String defaultCountryISO) {
        Integer countryCode = null;
        String rstring = "";

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Only numbers starting with 00 are searched for a country code; digitsOnly has already
        // turned a leading + into 00.
        if (cleansedNumber.charAt(0) == '0' && cleansedNumber.charAt(1) == '0' || cleansedNumber.charAt(0) == '+') {
            int startCountry = -1;
            // try country codes of up to three digits after the international prefix
            for (int i = 0; i < cleansedNumber.length(); i++) {
                // Leading zeros are skipped. From the first other digit, prefixes of one to three
                // digits are tried in turn. For "0049301234" these are 4, 49 and 493. The first
                // accepted prefix stops the search, and the digits after it become the remainder:
                // "301234" for 49.
                if (startCountry == -1) {
                    if (cleansedNumber.charAt(i) != '0' && cleansedNumber.charAt(i) != '+') {
                        startCountry = i;
                    }
                } else if (i - startCountry <= 3) {
                    countryCode = Long.valueOf(Long.parseLong(cleansedNumber.substring(startCountry, i))).intValue();
                    String region = phoneUtil.getRegionCodeForCountryCode(countryCode);
                    if (region != null && !region.equals("ZZ")) {
                        rstring = cleansedNumber.substring(i);
                        break;
                    }
                }
            }
        }
        // Without an international prefix, the country code comes from the default ISO and the
        // remainder stays empty.
        if (countryCode == null) {
            countryCode = phoneUtil.getCountryCodeForRegion(defaultCountryISO);
        }
        return new Pair<>(countryCode, rstring);
    }

    /**
     * Returns the regions to try for the country code. The default region comes first
     * if it belongs to the country code, otherwise it is left out.
     */
    private List<String> candidateRegions(int countryCode, String defaultCountryISO) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        List<String> candidates = new ArrayList<>();
        candidates.add(defaultCountryISO);
        List<String> regions = phoneUtil.getRegionCodesForCountryCode(countryCode);

        if (regions.contains(defaultCountryISO)) {
            candidates.addAll(regions);
        } else {
            candidates = regions;
        }
        return candidates;
    }

    /**
     * Tries to classify the number on the basis of the available country ISOs.
     *
     * @param cleansedNumber    The cleansed number to classify.
     * @param defaultCountryISO The default country ISO code.
     * @return Classification result.
     */
    private PhoneNumberInfo classifyNumber(String cleansedNumber, String defaultCountryISO) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Pair<Integer, String> extracted = extractCountryCode(cleansedNumber, defaultCountryISO);
        // Without a country code no regions can be listed, so an empty info is returned.
        if (extracted.first == null) {
            return new PhoneNumberInfo();
        }

        int countryCode = extracted.first;
        for (String candcountry : candidateRegions(countryCode, defaultCountryISO)) {
            Logger.logInfo("RO.PHONE_NUMBER_CLASSIFIER", "parseNumber - sCC: " + candcountry);
            try {
                // The full number is tried first. If isValidFor rejects it, the remainder after
                // the country code is tried for the same region.
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(cleansedNumber, candcountry);

                if (!isValidFor(phoneNumber, candcountry)) {
                    phoneNumber = phoneUtil.parse(extracted.second, candcountry);
                    if (!isValidFor(phoneNumber, candcountry)) {
                        continue;
                    }
                }
                return buildInfo(defaultCountryISO, countryCode, candcountry, phoneNumber);

            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        }
        return new PhoneNumberInfo();
    }

    private PhoneNumberInfo buildInfo(String defaultCountryISO, int countryCode, String candcountry, Phonenumber.PhoneNumber phoneNumber) {
        PhoneNumberInfo phoneNumberInfo = new PhoneNumberInfo();

        phoneNumberInfo.setLocation(formatPrefix(phoneNumber, countryCode));
        phoneNumberInfo.setNumberType(toNumberType(PhoneNumberUtil.getInstance().getNumberType(phoneNumber)));

        // NATIONAL only when the matched region string equals the default ISO exactly.
        if (defaultCountryISO.equals(candcountry)) {
            phoneNumberInfo.setLocality(Locality.NATIONAL);
        } else {
            phoneNumberInfo.setLocality(Locality.INTERNATIONAL);
        }
        return phoneNumberInfo;
    }

    private String formatPrefix(Phonenumber.PhoneNumber phoneNumber, int countryCode) {
        String locationWithRegion = "";
        String ns = PhoneNumberUtil.getInstance().getNationalSignificantNumber(phoneNumber);
        int alen = PhoneNumberUtil.getInstance().getLengthOfGeographicalAreaCode(phoneNumber);
        // Example: with countryCode 49, ns "301234567" and alen 2, the result is "+49-30". With
        // alen 0 or less it stays empty.
        if (alen > 0) {
            locationWithRegion = "+" + countryCode + "-" + ns.substring(0, alen);
        }
        return locationWithRegion;
    }

    private boolean isValidFor(Phonenumber.PhoneNumber phoneNumber, String country) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        if (!phoneUtil.isValidNumber(phoneNumber)) {
            return false;
        }
        return phoneUtil.isValidNumberForRegion(phoneNumber, country);

    }

    private NumberType toNumberType(PhoneNumberUtil.PhoneNumberType lt) {
        NumberType numberType;
        switch (lt) {
            case FIXED_LINE:
                numberType = NumberType.FIXED_LINE;
                break;
            case MOBILE:
                numberType = NumberType.MOBILE;
                break;
            case FIXED_LINE_OR_MOBILE:
                numberType = NumberType.FIXED_LINE_OR_MOBILE;
                break;
            // Every other value maps to UNKNOWN.
            default:
                numberType = NumberType.UNKNOWN;
                break;
        }
        return numberType;
    }


    /**
     * Keeps decimal digits, writing non-ASCII ones as ASCII. A + becomes "00" only as the very
     * first character, and everything else is dropped. Example: "+49 (30) 12" becomes "00493012".
     * Null stays null.
     */
    private String digitsOnly(String number) {
        if (number == null)
            return null;
        StringBuilder sb = new StringBuilder(number.length());
        int v;
        int idx = 0;
        for (char c : number.toCharArray()) {
            if ((v = Character.digit(c, 10)) != -1) {
                sb.append(v);
            } else if (idx == 0 && c == '+') {
                sb.append("00");
            }
            idx++;
        }
        return sb.toString();
    }
}
