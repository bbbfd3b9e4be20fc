/*
 * Tracks whether a default network is available by registering one shared callback with
 * ConnectivityManager. The callback sets an atomic flag that isConnected reads, and that flag
 * starts as false. Registration should happen once with an application context. The canRegister
 * flag enforces this, and only a successful unregister allows registering again.
 */
package dk.jp.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import java.util.concurrent.atomic.AtomicBoolean

public object NetworkConnectivityMonitor {
    private val connected = AtomicBoolean(false)
    private val canRegister = AtomicBoolean(true)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            connected.set(true)
        }

        override fun onLost(network: Network) {
            connected.set(false)
        }
    }

    public fun getConnectivityManager(context: Context): ConnectivityManager {
        return context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun isConnected(): Boolean {
        return connected.get()
    }

    @Suppress("TooGenericExceptionCaught")
    public fun registerNetworkCallback(applicationContext: Context) {
        // compareAndSet lets only one caller register, even when calls race. If registration
        // throws, canRegister stays false, so later calls do nothing until
        // unregisterNetworkCallback succeeds.
        if (canRegister.compareAndSet(true, false)) {
            try {
                getConnectivityManager(applicationContext)
                    .registerDefaultNetworkCallback(networkCallback)
            } catch (e: Exception) {
                JPLog.logException(
                    Firebase.crashlytics,
                    "NetworkConnectivityMonitor",
                    e.fillInStackTrace()
                )
                // A failed registration leaves no callback to update the flag, so it is set to
                // true and isConnected reports online instead of the initial false.
                connected.set(true)
            }
        }
    }

    public fun unregisterNetworkCallback(applicationContext: Context) {
        try {
            getConnectivityManager(applicationContext).unregisterNetworkCallback(networkCallback)
            canRegister.set(true)
        } catch (e: Exception) {
            JPLog.logException(
                Firebase.crashlytics,
                "NetworkConnectivityMonitor",
                e.fillInStackTrace()
            )
        }
    }
}
