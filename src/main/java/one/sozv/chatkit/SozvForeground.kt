package one.sozv.chatkit

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Tracks the app's resumed activity, so notices, toasts and call prompts have a window to show
 * in, and moves a shown [SozvNotice] along when another activity comes to the front.
 */
object SozvForeground {
    @Volatile
    private var resumed: WeakReference<Activity>? = null

    @Volatile
    private var attached = false

    /** Installs the activity callbacks once per process; later calls do nothing. */
    @JvmStatic
    fun attach(application: Application) {
        synchronized(this) {
            if (attached) return
            attached = true
        }
        application.registerActivityLifecycleCallbacks(Callbacks)
    }

    /** The resumed activity, or null while the app is in the background. */
    @JvmStatic
    fun activity(): Activity? = resumed?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    private object Callbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            resumed = WeakReference(activity)
            SozvNotice.onActivityResumed(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            if (resumed?.get() === activity) resumed = null
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (resumed?.get() === activity) resumed = null
            SozvNotice.onActivityDestroyed(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    }
}
