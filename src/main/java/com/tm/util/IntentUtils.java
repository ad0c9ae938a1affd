package com.tm.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * Provides common utility functions for intents.
 *
 *
 */
public class IntentUtils {

    /**
     * Adds the supplied parcel, wrapped in a bundle, with the {@code parcelableExtraName}
     * to the input intent.
     *
     * @param intent the intent to add the extra to
     * @param parcelableExtraName the extra name for the {@code Parcelable}
     * @param parcelable the {@code Parcelable} which should be added to the intent
     * @return the given intent with the given parcelable as an extra.
     */
    public static Intent putParcelableExtra(Intent intent, String parcelableExtraName, Parcelable parcelable) {
        // The parcelable sits in a bundle stored under the same name at both levels.
        // getParcelableExtra reads only this layout.
        Bundle bundle = new Bundle();
        bundle.putParcelable(parcelableExtraName, parcelable);
        return intent.putExtra(parcelableExtraName, bundle);
    }

    /**
     * Retrieve parcelable from an intent.
     *
     * @param intent the intent to read the parcelable from
     * @param parcelableExtraName the key in the parcelable bundle
     * @return the parcelable object or null
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends Parcelable> T getParcelableExtra(Intent intent, String parcelableExtraName) {
        try {
            // A missing bundle throws inside the try and gives null. The cast is unchecked, so a
            // wrong type fails at the caller's assignment, not here.
            return (T) (intent.getBundleExtra(parcelableExtraName).getParcelable(parcelableExtraName));
        } catch (Exception ex) {
            Logger.logErrorMessage("IntentUtils", ex.getMessage());
            return null;
        }
    }

}
