/*
 * Stores the application context in Hub when the process starts.
 */
package co.selrirex.hammer

import android.app.Application
import common.Hub

class HammerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Hub.init(this)
    }
}
