// Installs the device stand-ins that need it at run time, inside a Robolectric sandbox (the
// shadows come from robolectric.properties): the AndroidKeyStore provider and a connected
// network with internet access outside the VPN.
package dev.obrenia.vpn.stubs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object DeviceStandIns {
    fun install() {
        AndroidKeyStoreProvider.install()
        ShadowVpnBuilder.established = null
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

}
