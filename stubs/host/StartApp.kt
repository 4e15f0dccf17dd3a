// The start launcher, the host's part only: runs the real app (SoundTrackRfidApp, MainActivity) under
// Robolectric next to the warehouse gateway stand-in (the real gateway cannot be had here), prints
// the first screen's texts and the details to pair with, and writes target/start-screen.png.
// It presses nothing. Run it with: mvn -B test -Dtest=StartApp
package com.garveto.soundtrack.rfid

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.stubs.gateway.Gateway
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A handheld-sized portrait screen, so the whole pairing form fits in the screenshot.
@Config(qualifiers = "w411dp-h914dp")
class StartApp {
    // Fields are set before the rule launches the activity, so the gateway is up first.
    private val gateway = Gateway.start()

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stopGateway() = gateway.stop()

    @Test
    fun start() {
        compose.waitForIdle()
        println("First screen:")
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val reader = gateway.seed.readers.first()
        println("Gateway stand-in: ${gateway.url}")
        println("Pair with reader ID ${reader.id}, warehouse ID ${reader.warehouseId}, device token ${reader.deviceToken}")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  field: \"$it\"") }
        node.children.forEach(::printTexts)
    }
}
