package app.view;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Availability, capability changes and loss all trigger the same listener.invoke() call. The network
 * and capabilities passed in are ignored.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final MonospaceTypefaceSupplier listener;

    public NetworkChangeCallback(MonospaceTypefaceSupplier monospaceTypefaceSupplier) {
        this.listener = monospaceTypefaceSupplier;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network n) {
        this.listener.invoke();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network n, NetworkCapabilities caps) {
        this.listener.invoke();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network n) {
        this.listener.invoke();
    }
}
