/*
 * Renders text as a QR bitmap using ZXing.
 */
package com.ralvevik.client.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QRCodeDecoder {
    /** Renders [text] as a black-on-white QR code of [size] pixels square. */
    fun createQRCode(text: String, size: Int = 800): Bitmap {
        // The character-set hint makes non-ASCII text encode as UTF-8 bytes.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixels are row-major: pixel i is column i % size and row i / size. For size 800, i = 801
        // is (1, 1).
        val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
