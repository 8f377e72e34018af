package com.zenvibex.quickshare

import java.io.File
import java.net.Socket

/** 一次回环 HTTP 应答：状态码、头段原文、正文字节。 */
class Reply(val status: Int, val head: String, val body: ByteArray) {
    val text: String get() = String(body, Charsets.UTF_8)
}

/** 向 127.0.0.1:[port] 发一个请求，读到服务端关连接为止。 */
fun request(port: Int, path: String, method: String = "GET"): Reply =
    Socket("127.0.0.1", port).use { s ->
        s.getOutputStream().write("$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
        val all = s.getInputStream().readBytes()
        // ISO-8859-1 maps each byte to one char, so this index is also the body's byte offset; the
        // status is the second space-separated token, e.g. "HTTP/1.1 200 OK" gives 200.
        val end = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        val head = String(all, 0, end, Charsets.ISO_8859_1)
        Reply(head.split(" ")[1].toInt(), head, all.copyOfRange(end + 4, all.size))
    }

/** 在 127.0.0.1、端口 0 上起一个分享 [dir] 的会话，跑完 [block] 后停掉。 */
fun withSession(dir: File, block: (QuickShareSession, Int) -> Unit) {
    val session = QuickShareSession("ABC123") { QuickShareServer.listShareable(dir) }
    val port = session.start("127.0.0.1").port
    try {
        block(session, port)
    } finally {
        session.stop()
    }
}
