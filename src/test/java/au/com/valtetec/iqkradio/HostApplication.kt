package au.com.valtetec.iqkradio

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part of app start: on a device, androidx.startup's provider (declared in the manifest)
 * initialises WorkManager before Application.onCreate; Robolectric runs no provider before it, so this
 * does it when QKApp's onCreate calls super, with a synchronous WorkManager for tests.
 */
@Implements(Application::class)
class HostApplication : ShadowApplication() {
    @RealObject private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            application, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}
