package com.alvofen

import android.graphics.Bitmap
import android.graphics.Canvas
import com.alvofen.classes.Api
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not a test: surefire leaves it out of the normal run. Starts the
 * app through its launcher intent against the stub event server, runs it through the splash, then
 * prints the screen that shows and writes a screenshot of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Host.begin()
        val app = RuntimeEnvironment.getApplication()
        Host.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        Host.run(4000)
        val root = Host.current.window.decorView
        println("Sponsor fetched: " + Api.getSponsor(app).image)
        println("Showing: " + Host.current.javaClass.simpleName)
        Host.texts(root).forEach { println("  " + it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        Host.end()
    }
}
