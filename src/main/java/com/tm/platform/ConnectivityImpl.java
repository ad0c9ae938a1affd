/*
 * Answers network questions through ConnectivityManager, which is fetched lazily from the Context
 * and cached once non-null. Most methods guard on the SDK level the underlying call needs; below
 * it they return null, false, an empty array or UNKNOWN. Two values go through reflection.
 * getMobileDataEnabled is looked up by name, and getConnectivityStatus wraps the manager and its
 * runtime class in a ReflectionHelper. RestrictBackgroundStatus turns the platform's integer
 * restrict-background status into an enum.
 */
package com.tm.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.tm.monitor.TMCoreMediator;
import com.tm.system.api.NetworkProvider;
import com.tm.util.ReflectionHelper;

import java.lang.reflect.Method;

/**
 * Implementation of {@link NetworkProvider} for {@link ServiceRegistry}
 */
@SuppressLint("MissingPermission")
@SuppressWarnings({"unused","WeakerAccess"})
public class ConnectivityImpl implements NetworkProvider {

    private ConnectivityManager connectivityManager;
    private Context context;

    // Each constant keeps its platform integer in value, and fromValue maps an integer back to a
    // constant.
    @TargetApi(24)
    public enum RestrictBackgroundStatus {
        /**
         * An unknown restrict background status.
         */
        UNKNOWN(0),
        /**
         * Background data usage is disabled.
         */
        DISABLED(1),
        /**
         * The calling application is whitelisted to use metered networks while in the background.
         */
        WHITELISTED(2),
        /**
         * Background data usage is allowed.
         */
        ENABLED(3);

        private final int value;

        RestrictBackgroundStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 1, 2 and 3 have their own constants. 0 and any other number, for example 7 or -1,
         * give UNKNOWN, so an unexpected platform value never throws.
         */
        public static RestrictBackgroundStatus fromValue(int value) {

            switch (value) {
                case 1:
                    return DISABLED;
                case 2:
                    return WHITELISTED;
                case 3:
                    return ENABLED;
                case 0:
                default:
                    return UNKNOWN;
            }
        }
    }

    ConnectivityImpl(Context context) {
        this.context = context;
    }

    private ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    @Nullable
    @Override
    public NetworkInfo getActiveNetworkInfo() {
        if (getConnectivityManager() != null) {
            return connectivityManager.getActiveNetworkInfo();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean isActiveNetworkMetered() {
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            // The SDK check runs before the lookup, so below JELLY_BEAN the manager is not fetched
            // by this method.
            return getConnectivityManager() != null && connectivityManager.isActiveNetworkMetered();
        }
        return false;
    }

    @Override
    public int getMobileDataEnabled() {

        if (getConnectivityManager() != null) {
            try {
                // The method is resolved by name at runtime. If it is missing or the invoke fails,
                // control lands in the catch, the error is reported through TMCoreMediator and the
                // method returns -1.
                Method method = ConnectivityManager.class.getMethod("getMobileDataEnabled");
                boolean enabled = (boolean) method.invoke(connectivityManager);

                // The result is a tri-state int: 1 enabled, 0 disabled, and -1 when the value
                // could not be read.
                return enabled ? 1 : 0;
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        }
        return -1;
    }

    @TargetApi(24)
    @Override
    public RestrictBackgroundStatus getRestrictBackgroundStatus(){
        // Below N, or without a manager, UNKNOWN is returned without querying the platform.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N && getConnectivityManager() != null){
            return  RestrictBackgroundStatus.fromValue(connectivityManager.getRestrictBackgroundStatus());
        }
        return RestrictBackgroundStatus.UNKNOWN;
    }

    @Nullable
    @Override
    public ReflectionHelper getConnectivityStatus() {

        if (getConnectivityManager() != null) {
            try {
                // Builds the ReflectionHelper from the manager's runtime class, which may be a
                // subclass of ConnectivityManager. Any failure is swallowed and ends at the null
                // return.
                Class<?> conManClass = Class.forName(connectivityManager.getClass().getName());
                if (conManClass != null) {
                    return new ReflectionHelper(connectivityManager, conManClass);
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Network[] getAllNetworks2(){
        // Below LOLLIPOP this returns an empty array rather than null.
        if(ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            return getConnectivityManager().getAllNetworks();
        }
        return new Network[0];
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public LinkProperties getLinkProperties2(Network network){
        if(ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            return getConnectivityManager().getLinkProperties(network);
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public NetworkInfo getNetworkInfoFor(Network network) {
        if(ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            return getConnectivityManager().getNetworkInfo(network);
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public NetworkCapabilities getNetworkCapabilities2(Network network) {
        // A null network is answered with null instead of being passed to the platform.
        if(ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP && network != null) {
            return getConnectivityManager().getNetworkCapabilities(network);
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public Network getActiveNetwork2() {
        // Below M no active Network object can be queried, so null is returned.
        if(ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M) {
            return getConnectivityManager().getActiveNetwork();
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        // Registration and unregistration use the same SDK and manager guards, so below N both are
        // no-ops and stay paired.
        if(ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N && getConnectivityManager() != null) {
            getConnectivityManager().registerDefaultNetworkCallback(networkCallback);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void unregisterNetworkCallback2(ConnectivityManager.NetworkCallback networkCallback) {
        if(ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N && getConnectivityManager() != null) {
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
        }
    }

}
