/*
 * Reports whether the active network can be used for a connection, judged by its transport type.
 */
package jp.minodor.rakuradi2.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkConnectionState {
    fun canConnection(context: Context): Boolean {
        //接続状況を確認
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        var canConnect: Boolean = false
        // True only for cellular or Wi-Fi transports; no active network gives null capabilities
        // and false, as do ethernet or other transports.
        if (capabilities != null) {
            canConnect = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI
            )
        }
        return canConnect
    }
}
