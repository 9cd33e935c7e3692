// Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder. Like a device
// it rejects what is not a numeric IP address and packages that are not installed, and establishes
// the tun device (here /dev/null) only once the user has consented to the VPN.
package co.selrirex.hammer

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.google.common.net.InetAddresses
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddresses.forString(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddresses.forString(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddresses.forString(address))

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        // Unlike Android, which also keeps the app out of the tunnel, this only checks the package
        // and excludes nothing.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? =
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) null
        else ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
