/*
 * Compose tests for shared components. They check that PosterCard runs its action on click and
 * shows its rating, that a rendered PairingQr decodes back to its data with ZXing, and that the TV
 * text entry opens an on-screen keyboard whose keys type into the field and whose OK closes it.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.example.iptv.ui.LocalIsTv
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ComponentsTest {
    @Test
    fun posterCardClickRunsItsAction() = runComposeUiTest {
        var clicks = 0
        // A rating of 4.2 is shown as "★ 4.2".
        setContent { PosterCard("Film", null, { clicks++ }, Modifier.width(120.dp), rating = 4.2) }
        onNodeWithContentDescription("Film").performClick()
        onNodeWithText("★ 4.2").assertExists()
        assertEquals(1, clicks)
    }

    @Test
    fun pairingQrDecodesBackToItsData() = runComposeUiTest {
        val data = "https://pairing.example/provision?d=0123456789abcdef"
        setContent { PairingQr(data, Modifier.size(240.dp).testTag("qr")) }
        val img = onNodeWithTag("qr").captureToImage()
        // readPixels fills ARGB ints row by row, which is the form RGBLuminanceSource takes.
        val px = IntArray(img.width * img.height).also { img.readPixels(it) }
        // decode throws if no QR code is found, which fails the test.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px))))
        assertEquals(data, read.text)
    }

    @Test
    fun tvTextEntryTakesKeysTypedOnItsKeyboard() = runComposeUiTest {
        var text by mutableStateOf("")
        setContent {
            // With LocalIsTv true, the text entry uses its on-screen keyboard.
            CompositionLocalProvider(LocalIsTv provides true) {
                // The keyboard reads and writes through these lambdas. capitalizeWords turns the
                // first typed "t" into "T", which gives "Tv1".
                val entry = rememberTvTextEntry(keyboard = TvKeyboardSpec({ text }, { text = it }, capitalizeWords = true))
                Box(Modifier.size(300.dp, 40.dp).then(entry.wrapper)) {
                    BasicTextField(text, { text = it }, Modifier.then(entry.field))
                    // The test clicks the "field" tag, so it relies on the entry asking for this
                    // tap catcher in TV mode.
                    if (entry.needsTapCatcher) Box(Modifier.matchParentSize().then(entry.tapToEdit).testTag("field"))
                    entry.KeyboardHost()
                }
            }
        }
        onNodeWithTag("field").performClick()
        onNodeWithText("t").performClick()
        onNodeWithText("v").performClick()
        onNodeWithText("1").performClick()
        assertEquals("Tv1", text)
        // OK closes the keyboard, so its keys leave the tree.
        onNodeWithText("OK").performClick()
        onNodeWithText("v").assertDoesNotExist()
    }
}
