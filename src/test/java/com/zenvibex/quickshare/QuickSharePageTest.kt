/*
 * Checks the served page and the catalog JSON end to end through a loopback session. It also calls
 * the page renderer directly to pin the size units and kind labels.
 */
package com.zenvibex.quickshare

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class QuickSharePageTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `page lists each file largest first with escaped name, kind and size`() {
        // The name holds all three HTML specials, so the escaped form must appear in the page.
        File(dir, "<a&b>.txt").writeText("x")
        // At 2048 bytes the apk is larger than the 1-byte text file, so it must be listed first as
        // f0.
        File(dir, "setup.apk").writeBytes(ByteArray(2048))
        withSession(dir) { _, port ->
            for (path in listOf("/", "/index.html")) {
                val html = request(port, path).text
                assertTrue("App 面对面快传" in html)
                assertTrue("<b>ABC123</b>" in html)
                val apk = html.indexOf("""href="/download/f0"""")
                val txt = html.indexOf("""href="/download/f1"""")
                // Requiring the f0 link before the f1 link checks the largest-first order inside
                // the page.
                assertTrue(apk in 0 until txt)
                // 2048 bytes shows as "2.0 KB" with one decimal, while 1 byte stays "1 B", and the
                // escaped name ends its own span before the meta line.
                assertTrue("setup.apk</span>\n  <span class=\"meta\">安装包 · 2.0 KB" in html)
                assertTrue("&lt;a&amp;b&gt;.txt</span>\n  <span class=\"meta\">文件 · 1 B" in html)
            }
        }
    }

    @Test
    fun `empty folder shows the placeholder`() {
        withSession(dir) { _, port ->
            val html = request(port, "/").text
            // With no shareable files the page shows the placeholder text and no item rows at all.
            assertTrue("暂无可分享的文件" in html)
            assertFalse("class=\"row\"" in html)
        }
    }

    @Test
    fun `catalog JSON decodes back into the catalog`() {
        // The upper-case ".WAV" extension must still give the render kind, so the kind check
        // ignores case.
        File(dir, "voice.WAV").writeText("abc")
        File(dir, "net.onnx").writeText("abcdef")
        withSession(dir) { _, port ->
            val reply = request(port, "/catalog")
            assertTrue("Content-Type: application/json; charset=utf-8" in reply.head)
            // No app value is given here, so this expected value relies on the default "App"
            // matching what the session serves.
            val expected = QuickShareCatalog(
                sessionRef = "ABC123",
                items = listOf(
                    QuickShareItem("f0", "net.onnx", 6, QuickShareItem.KIND_MODEL),
                    QuickShareItem("f1", "voice.WAV", 3, QuickShareItem.KIND_RENDER),
                ),
            )
            assertEquals(expected, Json.decodeFromString<QuickShareCatalog>(reply.text))
        }
    }

    @Test
    fun `render picks the size unit and the kind label`() {
        val html = QuickSharePage.render(
            QuickShareCatalog(
                sessionRef = "R",
                items = listOf(
                    QuickShareItem("a", "a", 1023, "app"),
                    QuickShareItem("b", "b", 1536, "model"),
                    QuickShareItem("c", "c", 5L * 1024 * 1024, "render"),
                    QuickShareItem("d", "d", 3L * 1024 * 1024 * 1024 + 512L * 1024 * 1024, "weird"),
                ),
            )
        )
        // 1023 bytes stays in B, 1536 is 1.5 KB, 5×1024² is 5.0 MB and 3.5×1024³ is 3.5 GB. The
        // unknown kind "weird" falls back to the plain file label.
        for (meta in listOf("安装包 · 1023 B", "模型资源 · 1.5 KB", "音频成品 · 5.0 MB", "文件 · 3.5 GB")) {
            assertTrue(meta in html, meta)
        }
    }
}
