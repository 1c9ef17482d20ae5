/*
 * Sets up app-wide services when the process starts: notification channels, Sentry error reporting
 * when a DSN is configured, and the shared Coil image loader. Coil asks for its loader through
 * newImageLoader, which reuses the injected okHttpClient for image requests.
 */
package de.valvitor

import android.app.Application
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import dagger.hilt.android.HiltAndroidApp
import de.valvitor.notifications.HarheimerNotifications
import io.sentry.Sentry
import javax.inject.Inject
import okhttp3.OkHttpClient

@HiltAndroidApp(Application::class)
class HarheimerApplication : Hilt_HarheimerApplication(), ImageLoaderFactory {
    @Inject lateinit var okHttpClient: OkHttpClient

    override fun onCreate() {
        Log.d("HILT", "HarheimerApplication.onCreate called")
        // okHttpClient is a lateinit field filled by Hilt inside super.onCreate, so nothing that
        // reads it may run before this call.
        super.onCreate()
        HarheimerNotifications.createChannels(this)

        // Sentry stays off while no DSN is configured.
        val sentryDsn = BuildConfig.SENTRY_DSN
        if (sentryDsn.isNotBlank()) {
            Sentry.init { options ->
                options.dsn = sentryDsn
                // A blank environment name is reported as "production".
                options.environment = BuildConfig.ENVIRONMENT_NAME.ifBlank { "production" }
                // Builds a release tag shaped as applicationId@versionName+versionCode.
                options.release = "${BuildConfig.APPLICATION_ID}@${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}"
                options.isEnableAutoSessionTracking = true
                // Samples about 1 in 20 transactions for performance tracing.
                options.tracesSampleRate = 0.05
            }
        }
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient(okHttpClient)
            .memoryCache {
                // The memory cache is capped at 20 percent of the memory Coil treats as available
                // to the app.
                MemoryCache.Builder(this).maxSizePercent(0.20).build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(75L * 1024 * 1024)
                    .build()
            }
            .crossfade(true)
            .build()
    }
}
