/*
 * Encodes text as a QR code with zxing and copies the result into plain boolean rows, so callers
 * can draw it without zxing types.
 */
package com.zenvibex.quickshare

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Quick Share 二维码编码器，基于 zxing，零 Android 框架依赖。
 */
object QuickShareQr {

    /** 编码 [text] 为二维码模块矩阵(true=深色格)，按行返回。 */
    fun encode(text: String): List<BooleanArray> {
        // zxing scales the code to fill the requested square, so entries are output cells rather
        // than one per module.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
        // The outer list is indexed by y and each array by x, so result[y][x] is true for a dark
        // cell.
        return (0 until matrix.height).map { y ->
            BooleanArray(matrix.width) { x -> matrix.get(x, y) }
        }
    }

    private const val QR_SIZE = 512
}
