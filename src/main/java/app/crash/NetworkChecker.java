/*
 * Reports whether any network is in the CONNECTED state. On API 21 and later it checks each
 * network from getAllNetworks, and otherwise, or when that method is missing, it uses
 * getAllNetworkInfo. A null context or a missing ConnectivityManager yields false.
 */
package app.crash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.DeadSystemException;

public class NetworkChecker {
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Network[] networks = cm.getAllNetworks();
                if (networks == null) {
                    return false;
                } else {
                    for (Network network : networks) {
                        NetworkInfo networkInfo = null;

                        try {
                            // If the lookup fails for one network, that network is skipped and the
                            // rest are still checked.
                            networkInfo = cm.getNetworkInfo(network);
                        } catch (Exception ignored) {
                        }

                        if (networkInfo != null && NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                            return true;
                        }
                    }

                    return false;
                }
            } catch (NoSuchMethodError e) {
                // Falls back to the older API when getAllNetworks is absent at run time.
                return hasConnectedNetwork(cm);
            } catch (Throwable throwable) {
                Logger.error(throwable);
                // A dead system server is not treated as being offline
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Compares the exact class, so a subclass of DeadSystemException still yields
                    // false.
                    if (DeadSystemException.class.equals(throwable.getClass())) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return hasConnectedNetwork(cm);
        }
    }

    /**
     * A failing getAllNetworkInfo leaves info null, which yields false.
     */
    public static boolean hasConnectedNetwork(ConnectivityManager connectivity) {
        NetworkInfo[] info = null;

        try {
            info = connectivity.getAllNetworkInfo();
        } catch (Exception ignored) {
        }

        if (info != null) {
            for(int i = 0; i < info.length; ++i) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }
}
