/*
 * Global app context holder; calling appContext before init throws
 * UninitializedPropertyAccessException.
 */
package common

import android.app.Application
import android.content.Context

object Hub {
    private lateinit var context: Context

    fun init(application: Application) {
        context = application.applicationContext
    }

    fun appContext(): Context = context
}
