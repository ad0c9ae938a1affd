/*
 * Decides whether the device is roaming and keeps the last answer in a field. getRoamingState and
 * isRoaming both run updateRoamingState, which asks the TelephonyProvider for its roaming flag.
 * When that flag is false, it also compares the network operator's MCC with the resolved
 * operator's MCC using categoriesByCode. MCCs that share a category number count as one home area,
 * so moving between them is not roaming. With no provider or no flag, the stored state is returned
 * unchanged, starting at UNKNOWN.
 */
package com.tm.roaming;

import android.support.annotation.VisibleForTesting;

import com.tm.netstate.NetworkHelper;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.TelephonyProvider;
import com.tm.device.NetworkOperatorInfo;

import java.util.Hashtable;

/**
 * Detects whether a device is roaming or not, as seen in {@link #getRoamingState()}:
 * - Determine roaming status via phone API
 * - If the phone API reports no roaming, determine roaming status via MCC comparison
 * - If the phone API gives no answer, the last known state is kept
 */

public class RoamingDetector
{
    /**
     * value is a fixed integer per state: UNKNOWN is -1, ROAMING is 0 and NON_ROAMING is 1.
     */
    public enum RoamingState
    {
        UNKNOWN(-1), ROAMING(0), NON_ROAMING(1);
        private final int value;

        RoamingState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Category numbers only group MCCs; isCrossCategory uses them solely in equality tests.
     */
    private final static Integer CATEGORY_1 = 1;
    private final static Integer CATEGORY_2 = 2;
    private final static Integer CATEGORY_3 = 3;
    private final static Integer CATEGORY_4 = 4;
    private final static Integer CATEGORY_5 = 5;
    private final static Integer CATEGORY_6 = 6;
    private final static Integer CATEGORY_7 = 7;
    private final static Integer CATEGORY_8 = 8;
    private final static Integer CATEGORY_9 = 9;
    private final static Integer CATEGORY_10 = 10;
    private final static Integer CATEGORY_11 = 11;
    
    /**
     * Maps an MCC to every category it belongs to. An MCC may be in several, for example 338 is in
     * 1, 2, 5, 7 and 10. Two MCCs sharing any category count as the same area. The table is filled
     * once in the static block and only read afterwards.
     */
    @VisibleForTesting
    static final Hashtable<Integer, Integer[]> categoriesByCode = new Hashtable<>();

    /**
     * Shared by getRoamingState and isRoaming, so either call updates the value the other falls
     * back to later.
     */
    private RoamingState roamingState = RoamingState.UNKNOWN;

    static {
        // An MCC absent from this table matches no other MCC, so any difference involving it
        // counts as roaming.
        categoriesByCode.put(338, new Integer[] {CATEGORY_1, CATEGORY_2, CATEGORY_5, CATEGORY_7, CATEGORY_10});
        categoriesByCode.put(344, new Integer[] {CATEGORY_1});
        categoriesByCode.put(350, new Integer[] {CATEGORY_2});
        categoriesByCode.put(282, new Integer[] {CATEGORY_3});
        categoriesByCode.put(289, new Integer[] {CATEGORY_3});
        categoriesByCode.put(310, new Integer[] {CATEGORY_4, CATEGORY_11});
        categoriesByCode.put(311, new Integer[] {CATEGORY_4, CATEGORY_11});
        categoriesByCode.put(372, new Integer[] {CATEGORY_5});
        categoriesByCode.put(404, new Integer[] {CATEGORY_6});
        categoriesByCode.put(405, new Integer[] {CATEGORY_6});
        categoriesByCode.put(346, new Integer[] {CATEGORY_7});
        categoriesByCode.put(220, new Integer[] {CATEGORY_8});
        categoriesByCode.put(297, new Integer[] {CATEGORY_8});
        categoriesByCode.put(212, new Integer[] {CATEGORY_9});
        categoriesByCode.put(293, new Integer[] {CATEGORY_9});
        categoriesByCode.put(376, new Integer[] {CATEGORY_10});
        categoriesByCode.put(200, new Integer[] {CATEGORY_11});
        categoriesByCode.put(316, new Integer[] {CATEGORY_11});
        categoriesByCode.put(890, new Integer[] {CATEGORY_11});
    }

    /**
     * Determines the roaming status via the phone API. If the phone API
     * reports no roaming, the status is resolved via MCC comparison; if the
     * phone API gives no answer, the last known state is returned.
     *
     * @return determined state of device roaming
     */
    public RoamingState getRoamingState()
    {
        // Uses the default TelephonyProvider from the registry, not a per-subscription one.
        TelephonyProvider subscription = ServiceRegistry.getTelephony();
        return updateRoamingState(subscription);
    }

    private RoamingState updateRoamingState(TelephonyProvider subscription)
    {
        // Without a provider, the previous state is returned; on a fresh object that is UNKNOWN.
        if (subscription == null) {
            return roamingState;
        }

        // Primary method
        Boolean roaming = subscription.isRoaming();
        // A null flag means the phone API gave no answer, so the stored state is left as it was.
        if (roaming != null) {
            // The MCC comparison only runs when the API reports no roaming, so it can turn
            // NON_ROAMING into ROAMING but never the reverse.
            if (roaming || isOperatorRoaming(subscription)) {
                roamingState = RoamingState.ROAMING;
            } else {
                roamingState = RoamingState.NON_ROAMING;
            }
        }

        return roamingState;
    }

    /**
     * Also stores the result, which changes what a later getRoamingState falls back to.
     */
    public boolean isRoaming(TelephonyProvider subscription)
    {
        return (updateRoamingState(subscription) == RoamingState.ROAMING);
    }

    private boolean isOperatorRoaming(TelephonyProvider subscription)
    {
        NetworkOperatorInfo operatorInfo = NetworkHelper.resolveOperator(subscription);

        // The first MCC comes from the network operator, and the second, from resolveOperator, is
        // passed as the SIM side. The order matters because isCrossCategory looks the SIM code up
        // first.
        return isCrossCategory(NetworkHelper.networkOperatorFrom(subscription).getMcc(), operatorInfo.getMcc());
    }

    @VisibleForTesting
    static boolean isCrossCategory(int networkOperatorCode, int simOperatorCode)
    {
        if (networkOperatorCode <= 0 || simOperatorCode <= 0) {
            // invalid codes are never treated as roaming
            return false;
        }
        if (networkOperatorCode == simOperatorCode) {
            return false;
        }
        // An unlisted SIM MCC that differs from the network MCC counts as roaming; for example SIM
        // 999 on network 310 gives true.
        if(!categoriesByCode.containsKey(simOperatorCode)) {
            return true;
        }
        Integer[] categoriesSIM = categoriesByCode.get(simOperatorCode);
        Integer[] categoriesNetwork = categoriesByCode.get(networkOperatorCode);
        // Likewise a listed SIM MCC against an unlisted network MCC gives true; for example SIM
        // 310 on network 999.
        if(categoriesNetwork == null){
            return true;
        }
        // Any shared category ends the search with false. Example: SIM 310 {4, 11} on network 200
        // {11} shares 11 and gives false; SIM 310 on network 212 {9} shares nothing and falls
        // through to true.
        for (Integer categorySIM : categoriesSIM){
            for (Integer categoryNetwork : categoriesNetwork){
                if(categorySIM == categoryNetwork){
                    return false;
                }
            }
        }

        return true;
    }

    
}
