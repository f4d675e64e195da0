// Stand-in for the VPN interface behind android.net.VpnService.Builder (a Robolectric shadow):
// establish() gives a descriptor of a temp file whose number is attached to mobile.TunDevice;
// application rules ask the package manager as Android does and are kept for tests to read.
package dev.obrenia.vpn.stubs

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import mobile.TunDevice
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    val allowed = mutableSetOf<String>()
    val disallowed = mutableSetOf<String>()

    // Robolectric's builder cannot parse address strings: these pass parsed addresses on.
    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    /**
     * Android parses only numeric addresses in these string forms and throws
     * IllegalArgumentException for a host name, while getByName resolves one.
     */
    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    /**
     * Android throws UnsupportedOperationException once both allowed and disallowed applications
     * are added to one builder; this stub keeps both sets.
     */
    @Implementation
    protected fun addAllowedApplication(packageName: String): VpnService.Builder {
        allowed += installed(packageName)
        return builder
    }

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowed += installed(packageName)
        return builder
    }

    /**
     * Android returns null when the app is not prepared for VPN; here a descriptor always comes
     * back.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        file.delete() // the open descriptor keeps it
        TunDevice.attach(descriptor.fd.toLong())
        established = this
        return descriptor
    }

    /** Throws NameNotFoundException for a package the package manager lacks. */
    private fun installed(packageName: String): String {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return packageName
    }

    companion object {
        /** The builder whose establish() ran last. */
        @JvmStatic
        var established: ShadowVpnBuilder? = null
    }
}
