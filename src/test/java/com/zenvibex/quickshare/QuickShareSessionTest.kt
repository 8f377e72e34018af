/*
 * Checks session lifecycle over loopback, meaning file list refresh, port reuse and shutdown, and
 * that the QR matrix decodes back to its URL.
 */
package com.zenvibex.quickshare

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ConnectException
import java.net.Socket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class QuickShareSessionTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a file added after start is listed only after updateFiles`() {
        File(dir, "first.txt").writeText("1")
        withSession(dir) { session, port ->
            File(dir, "later.txt").writeText("22")
            // The catalog is a snapshot taken at start, so a file written afterwards stays hidden
            // until updateFiles runs.
            assertFalse("later.txt" in request(port, "/catalog").text)
            session.updateFiles()
            assertTrue("later.txt" in request(port, "/catalog").text)
        }
    }

    @Test
    fun `second start reuses the port and stop closes it`() {
        val session = QuickShareSession("ABC123") { QuickShareServer.listShareable(dir) }
        val first = session.start("127.0.0.1")
        // Starting an already started session returns the same port instead of binding a new one.
        assertEquals(first.port, session.start("127.0.0.1").port)
        session.stop()
        // After stop nothing listens on the port, so connecting is refused.
        assertFailsWith<ConnectException> { Socket("127.0.0.1", first.port).close() }
    }

    @Test
    fun `QR code decodes back to the url`() {
        val url = "http://127.0.0.1:8080/?ref=ABC123"
        val rows = QuickShareQr.encode(url)
        // One pixel per module, true as black (0) and false as white, matching the PNG that main
        // writes, then fed to a QR reader.
        val pixels = rows.flatMap { row -> row.map { if (it) 0 else 0xFFFFFF } }.toIntArray()
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(rows[0].size, rows.size, pixels)))
        assertEquals(url, QRCodeReader().decode(bitmap).text)
    }
}
