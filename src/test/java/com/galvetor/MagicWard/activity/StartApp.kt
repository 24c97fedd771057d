/*
 * Draws the activity's whole decor view, as laid out by setupActivity, into an ARGB bitmap and
 * writes it as a PNG at quality 100, replacing any earlier file. The relative path resolves
 * against the working directory, whose target folder must already exist or opening the output
 * stream throws.
 */
package com.galvetor.MagicWard.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Not a test: starts MainActivity under Robolectric, its host here, and writes target/screenshot.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val window = Robolectric.setupActivity(MainActivity::class.java).window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        File("target/screenshot.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
