package com.zenvibex.quickshare

import com.zenvibex.core.platform.PlatformLog
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 手机局域网「快传」HTTP 微服务器（纯 java.net.ServerSocket，纯 JVM，平台无关、零新依赖、零 Android 组件）。
 *
 * 手机当服务端：起本地 HTTP（默认 :0，亦可定端口），把本机 exe/layout/模型 等清单通过
 * [QuickShareCatalog] 暴露、[QuickSharePage] 渲染成网页里的下载链；同 Wi‑Fi 网络的电脑浏览器只要
 * 输入手机 lan-ip 即可下载。**只装一边**——电脑端零必需（电脑只需浏览器）。
 *
 * 路由（最小集）：
 *  - `GET /`            → HTML 页（[QuickSharePage]）
 *  - `GET /index.html`  → 同上
 *  - `GET /catalog`     → [QuickShareCatalog] JSON
 *  - `GET /download/<id>` → FileInputStream 流式回传（不整文件入内存）
 *  - 其它              → 404
 *
 * 要点：
 *  - [fileResolver] 收到的 id 来自 URL，**永远当不可信字符串**——本类从不用它拼路径；找不到一律 404。
 *  - 单文件大：[serveDownload] 用 FileInputStream 直接流，绝不 readBytes 整文件。
 *  - 线程：accept 循环一条独立 daemon 线程，每连接一条独立 daemon 处理线程；[start] 幂等、[stop] 幂等，
 *    stop 关 ServerSocket 后 accept 抛 IOException 即退出。
 */
class QuickShareServer(
    /** 监听端口；0 = 由系统分配（**默认**）。用 [portActual] 取实际端口拼 URL。 */
    private var port: Int = 0,
    /** 提供当前清单：每次请求 `/`、`/index.html`、`/catalog` 时读取。*/
    private val catalogProvider: () -> QuickShareCatalog,
    /** id→File 查找。无匹配返回 null → 404；返回的不是文件也按 404 处理。*/
    private val fileResolver: (String) -> java.io.File?
) {
    private val logTag = "QuickShareServer"

    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private val running = AtomicBoolean(false)

    /** 实际监听端口：[start] 成功前为 0；成功后 = ServerSocket.getLocalPort()（拼 URL 用）。*/
    var portActual: Int = 0
        private set

    val isRunning: Boolean
        get() = running.get()

    /**
     * 启动 HTTP 服务（daemon 线程循环 + 每连接 daemon 线程）。**幂等**：已跑过（[running]=true）不得第二枚 socket。
     * bind 在 [start] 调用线程同步进行（保证 [portActual] 立即可用、避免调用方竞态读 0）；accept 走独立 daemon 线程。
     */
    fun start() {
        // compareAndSet makes a second start a no-op, so only one caller ever binds a socket; if
        // ServerSocket(port) then throws, running is reset so a later start can bind again.
        if (!running.compareAndSet(false, true)) return
        val socket = try { ServerSocket(port) } catch (e: IOException) { running.set(false); throw e }
        socket.reuseAddress = true
        serverSocket = socket
        // With port 0 the OS picks a free port, and localPort is the only way to learn it, which
        // is why bind runs on the caller's thread before start returns.
        portActual = socket.localPort   // 配置端口 0 时此处才拿实际端口
        acceptThread = Thread {
            // The loop ends when stop flips running or closes the socket; close makes a blocked
            // accept throw IOException, which breaks out below.
            while (running.get() && !socket.isClosed) {
                try {
                    val client = socket.accept()
                    Thread {
                        handle(client)
                    }.apply { name = "quickshare-conn"; isDaemon = true }.start()
                } catch (e: SecurityException) {
                    PlatformLog.w(logTag, "连接处理被拒: ${e.message}")
                } catch (e: IOException) {
                    // Any IOException from accept ends the loop for good, not only the one caused
                    // by stop.
                    break   // socket 被 stop 关闭 → 退出 accept 循环
                }
            }
        }.apply { name = "quickshare-accept"; isDaemon = true }.also { it.start() }
        PlatformLog.i(logTag, "快传服务已启动 :$portActual")
    }

    /** 停止 HTTP 服务（幂等；关 ServerSocket 让 accept 线程自然退出）。*/
    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // close may throw; stop still clears its fields so a later start can bind a fresh socket.
        try { serverSocket?.close() } catch (_: Throwable) {}
        serverSocket = null
        acceptThread = null
        portActual = 0
        PlatformLog.i(logTag, "快传服务已停止")
    }

    /** 连接入口：读请求行 → 分派 [route] → 写响应；连接用完即关。*/
    private fun handle(socket: Socket) {
        try {
            socket.use { s ->
                s.soTimeout = SOCKET_TIMEOUT_MS
                val reader = BufferedReader(InputStreamReader(s.inputStream, Charsets.UTF_8))
                // A client that closes before sending anything gets no response at all.
                val requestLine = reader.readLine() ?: return
                // 跳过剩余请求头（读到空行）——本服务不需要任何头
                while (true) {
                    val h = reader.readLine()
                    if (h == null || h.isEmpty()) break
                }
                // "GET /download/f0 HTTP/1.1" splits into three parts, and parts[1] is the path; a
                // line with no space gives one part and gets 405.
                val parts = requestLine.split(" ")
                if (parts.size < 2 || parts[0] != "GET") {
                    writeText(s, 405, "仅支持 GET", "text/plain; charset=utf-8", "Method Not Allowed")
                    return
                }
                route(s, parts[1])
            }
        } catch (e: IOException) {
            // IOException（客户端断开、读超时等）在此吞掉；路由与流式中的 IO 异常亦在此降级
            PlatformLog.d(logTag, "连接中断: ${e.message}")
        }
    }

    /** 路由分派。URL 里的 id 只交给 [fileResolver] 查，本类不拼路径。*/
    private fun route(socket: Socket, rawUrlPath: String) {
        // "/catalog?x=1" becomes "/catalog"; the path is not percent-decoded before matching.
        val urlPath = rawUrlPath.substringBefore('?')   // 多余 query 一律忽略
        when {
            urlPath == "/" || urlPath == "/index.html" -> {
                val html = QuickSharePage.render(catalogProvider())
                writeText(socket, 200, html, "text/html; charset=utf-8")
            }
            urlPath == "/catalog" -> {
                val json = catalogProvider().toJson()
                writeText(socket, 200, json, "application/json; charset=utf-8")
            }
            urlPath.startsWith("/download/") -> {
                // Everything after the prefix, including slashes or an empty string, goes to
                // fileResolver as is, and an unknown id ends in 404.
                val id = urlPath.removePrefix("/download/")
                serveDownload(socket, id)
            }
            else -> writeText(socket, 404, "未找到", "text/plain; charset=utf-8", "Not Found")
        }
    }

    /**
     * 流式下载单文件：**绝不**整文件读内存（FileInputStream → OutputStream 分块拷贝）。
     * 文件名走 RFC 5987 `filename*=UTF-8''...`，中文名下载后不乱码。
     */
    private fun serveDownload(socket: Socket, id: String) {
        // A resolver result that is a directory or no longer exists becomes 404 here, before any
        // header is written.
        val file = fileResolver(id)?.takeIf { it.isFile }   // 非文件一律当不存在
        if (file == null) {
            writeText(socket, 404, "文件不存在或已被移除", "text/plain; charset=utf-8", "Not Found")
            return
        }
        val out = socket.getOutputStream()
        // Example: "my song.wav" encodes to "my+song.wav", then becomes "my%20song.wav", so the
        // header stays within ASCII.
        val encodedName = java.net.URLEncoder.encode(file.name, Charsets.UTF_8.name())
            .replace("+", "%20")   // URLEncoder 把空格编成 +，这里改成 %20
        val header = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("Content-Type: application/octet-stream\r\n")
            // Content-Length is read before streaming; if the file changes size mid-copy, the body
            // no longer matches the length sent.
            append("Content-Length: ${file.length()}\r\n")
            append("Content-Disposition: attachment; filename*=UTF-8''$encodedName\r\n")
            append("Connection: close\r\n\r\n")
        }.toByteArray(Charsets.ISO_8859_1)   // 头段按 ASCII/latin1 发，文件名走 %-编码避免中文截头
        out.write(header)
        // 流式拷贝：按 DOWNLOAD_CHUNK_BYTES 小块反复读写，内存占用与文件大小无关
        FileInputStream(file).use { input ->
            val buf = ByteArray(DOWNLOAD_CHUNK_BYTES)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
            }
        }
        out.flush()
        PlatformLog.i(logTag, "文件已发送: ${file.name} (${file.length()}B)")
    }

    /**
     * statusText falls back on status, so callers only pass it to override; codes other than 200,
     * 404 and 405 go out as "Error".
     */
    private fun writeText(socket: Socket, status: Int, body: String, contentType: String, statusText: String = when (status) {
        200 -> "OK"; 404 -> "Not Found"; 405 -> "Method Not Allowed"; else -> "Error"
    }) {
        // Content-Length counts UTF-8 bytes, not characters; "未找到" is 3 characters but 9 bytes.
        val bytes = body.toByteArray(Charsets.UTF_8)
        val out = socket.getOutputStream()
        val head = "HTTP/1.1 $status $statusText\r\n" +
            "Content-Type: $contentType\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    companion object {
        /** 单次 socket 读取超时（毫秒）。*/
        private const val SOCKET_TIMEOUT_MS = 10_000

        /** 流式拷贝分块（字节）：256KB。*/
        private const val DOWNLOAD_CHUNK_BYTES = 256 * 1024

        /**
         * 列举 [dir] 下可分享的文件：
         *  1. 只取 [dir] 直属的文件（不递归）；
         *  2. 跳过零字节文件与以 `.` 开头的隐藏文件；
         *  3. **大文件在前**：按 size 降序。
         *
         * 返回 (id, File) 对，id = "f<index>"（短、URL-safe）；**绝不**把原始路径塞进 URL。
         * 目录不可读时返回空列表。
         *
         * @param dir 分享目录
         * @param kindOf 文件分类函数（本函数不使用）
         */
        fun listShareable(
            dir: java.io.File,
            kindOf: (java.io.File) -> String = { _ -> QuickShareItem.KIND_OTHER }
        ): List<Pair<String, java.io.File>> {
            // listFiles returns null when dir is missing, not a directory, or unreadable, and all
            // three give an empty list.
            val children = dir.listFiles() ?: return emptyList()
            return children
                .asSequence()
                .filter { it.isFile }                                  // 只取文件
                .filter { it.length() > 0L }                           // 零字节不分享
                .filter { !it.name.startsWith(".") }                   // 跳过隐藏文件
                .sortedByDescending { it.length() }                    // 大文件在前
                .mapIndexed { i, f -> "f$i" to f }
                .toList()
        }
    }
}
