/*
 * Runs the app under Robolectric through ScreenDriver as a command-line tool, steered by system
 * properties.
 */
package de.valvitor

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, not a test (surefire's test patterns leave it out): the README's start command
 * runs it. It signs in with -Dtoken (or -DrefreshToken), passes -Droute as the notification route,
 * waits for the screen, clicks the texts that -Dclick lists (comma-separated), prints the screen's texts
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val app = ScreenDriver(System.getProperty("token"), System.getProperty("refreshToken"), System.getProperty("route"))
        app.waitUntilLoaded()
        // settle pumps 50 frames with 10 ms pauses in between, about half a second of wall time.
        // This lets answers from the API stub and recompositions finish before the next step reads
        // the screen.
        val settle = { repeat(50) { app.pump(); Thread.sleep(10) } }
        settle()
        // Each listed text must match a shown text exactly, or click throws.
        System.getProperty("click")?.split(",")?.forEach { app.click(it.trim()); settle() }
        app.texts().forEach { println("screen: $it") }
        File("target/screen.png").outputStream().use {
            // The tall w480dp-h3000dp window lets the whole screen fit into one picture.
            app.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        app.close()
    }
}
