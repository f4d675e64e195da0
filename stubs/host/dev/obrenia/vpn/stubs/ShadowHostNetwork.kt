// Stand-in for the device's network (a Robolectric shadow of android.net.Network): lookups
// answer from the JVM's resolver instead of Android's per-network one.
package dev.obrenia.vpn.stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowHostNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
