package com.example.iptv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * [data] as a QR code: dark modules on a white quiet zone, scaled to the size the caller gives.
 */
@Composable
fun PairingQr(data: String, modifier: Modifier = Modifier) {
    // A 1x1 request yields the bare module matrix; scaling happens when drawing.
    val matrix = remember(data) { QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 1, 1) }
    // White comes from the background, and the padding sits inside it as a white border. Only dark
    // modules are drawn below.
    Canvas(modifier.background(Color.White).padding(8.dp)) {
        // Whole pixels per module keep the edges crisp for a camera.
        val cell = kotlin.math.floor(minOf(size.width / matrix.width, size.height / matrix.height))
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
