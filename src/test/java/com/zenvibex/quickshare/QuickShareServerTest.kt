/*
 * Exercises the server over loopback: exact download bytes and headers, error statuses, which
 * files the folder scan keeps, and recovery after a failed bind.
 */
package com.zenvibex.quickshare

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class QuickShareServerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `download streams the exact bytes with an encoded file name`() {
        // 大于一个 256KB 分块，走多次拷贝
        val bytes = Random(1).nextBytes(300_000)
        File(dir, "my 歌曲.wav").writeBytes(bytes)
        withSession(dir) { _, port ->
            val reply = request(port, "/download/f0")
            assertEquals(200, reply.status)
            assertTrue("Content-Type: application/octet-stream" in reply.head)
            assertTrue("Content-Length: 300000" in reply.head)
            // The non-ASCII name uses RFC 5987 filename* with percent-encoded UTF-8, so the space
            // becomes %20 and each Chinese character becomes three escaped bytes.
            assertTrue("Content-Disposition: attachment; filename*=UTF-8''my%20%E6%AD%8C%E6%9B%B2.wav" in reply.head)
            assertContentEquals(bytes, reply.body)
            // Only one file is shared, so f9 names no item and gets 404.
            assertEquals(404, request(port, "/download/f9").status)
        }
    }

    @Test
    fun `unknown path answers 404 and POST answers 405`() {
        withSession(dir) { _, port ->
            assertEquals(404, request(port, "/nope").status)
            assertEquals(405, request(port, "/", "POST").status)
        }
    }

    @Test
    fun `listShareable keeps direct non-empty visible files, larger first`() {
        File(dir, "small.txt").writeText("ab")
        File(dir, "big.txt").writeText("abcdefgh")
        File(dir, "empty.txt").writeText("")
        File(dir, ".hidden").writeText("abcdefghijk")
        File(dir, "sub").mkdir()
        File(dir, "sub/inner.txt").writeText("abcdefghijk")
        // The empty file, the hidden dot-file and the subdirectory's file are all dropped. The
        // rest get ids in descending size order: 8 bytes before 2.
        val listed = QuickShareServer.listShareable(dir).map { (id, f) -> id to f.name }
        assertEquals(listOf("f0" to "big.txt", "f1" to "small.txt"), listed)
        // A folder that does not exist yields an empty list rather than an exception.
        assertEquals(emptyList(), QuickShareServer.listShareable(File(dir, "missing")))
    }

    @Test
    fun `start on a taken port fails, is not running, and binds once the port is free`() {
        // The blocker holds the port, so the server's first bind must fail with IOException and
        // leave it not running.
        val blocker = ServerSocket(0)
        val server = QuickShareServer(blocker.localPort, { QuickShareCatalog("ABC123", emptyList()) }, { null })
        assertFailsWith<IOException> { server.start() }
        assertFalse(server.isRunning)
        blocker.close()
        // The same server instance must bind on a second start once the port is released.
        server.start()
        try {
            assertEquals(404, request(server.portActual, "/nope").status)
        } finally {
            server.stop()
        }
    }
}
