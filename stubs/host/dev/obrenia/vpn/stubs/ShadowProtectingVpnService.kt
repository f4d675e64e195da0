// Stand-in for VpnService.protect(int) (a Robolectric shadow): Robolectric answers false, as if
// the socket could not be kept out of the VPN; here every socket counts as protected.
package dev.obrenia.vpn.stubs

import android.net.VpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    /**
     * The descriptor is never looked at, so even a closed or invalid one gives true, while
     * Android's protect returns false when it fails.
     */
    @Implementation
    protected fun protect(socket: Int) = true
}
