package com.zenvibex.quickshare

import java.io.File

/**
 * 快传会话（UI ↔ [QuickShareServer] 的纯 JVM 胶水）。
 *
 * 本会话不碰 android.*：只管理 [QuickShareServer] 的启停，以及当前 files 映射与 catalog 快照。
 *
 * 玩法：
 * - [start] 启本地 HTTP 监听（幂等），返回 [Started]；
 * - [stop] 关监听（对称 [start]）；
 * - [updateFiles] 若分享目录动了，刷 catalog 用。
 *
 * 不持有 Android Context；只持 ref（拼进下载 URL 参数）+ 分享文件清单提供者。
 */
class QuickShareSession(
    /** 会话 ref（拼进 URL 的 ref 参数）。*/
    val ref: String,
    /** 提供 (id, File) 清单；[start] 与 [updateFiles] 时读取。*/
    private val fileProvider: () -> List<Pair<String, File>>
) {
    /** 本会话当前持有的 HTTP 监听；start 起 server，stop 关之。*/
    private var server: QuickShareServer? = null
    /** 当前 server 的 (id → File) 映射；updateFiles 刷新。*/
    @Volatile
    private var files: Map<String, File> = emptyMap()
    /** 当前 catalog 快照（供 server 渲染页面与 /catalog）；start 后填，updateFiles 后刷。*/
    @Volatile
    private var catalog: QuickShareCatalog = QuickShareCatalog(sessionRef = ref, items = emptyList())

    /** 已启监听数据类快照（拼 URL 用）。*/
    data class Started(val url: String, val port: Int)

    /**
     * 启 HTTP 监听（幂等：已跑则直接返回当前填好的 url/port，不重复 bind）。host 由调用方给。
     */
    @Synchronized
    fun start(hostAddress: String, port: Int = 0): Started {
        // An already running server is reused as is, so a different port argument is ignored and
        // only hostAddress changes the returned URL.
        server?.let {
            return Started(buildUrl(hostAddress, it.portActual), it.portActual)
        }
        val snapshotFiles = fileProvider()
        // toMap keeps the last pair when ids repeat, while buildCatalog still lists every pair, so
        // the page can show two items that download the same file.
        files = snapshotFiles.toMap()
        catalog = buildCatalog(snapshotFiles)
        // The lambdas read the catalog and files fields on every request, not the values at
        // construction, so updateFiles takes effect without restarting the server.
        val s = QuickShareServer(port, { catalog }, { id -> files[id] })
        s.start()
        server = s
        return Started(buildUrl(hostAddress, s.portActual), s.portActual)
    }

    /** 分享目录变了 → 重建 catalog/files；server 未启动时不做事。*/
    @Synchronized
    fun updateFiles() {
        // Without a running server there is nothing to serve, and start reads the provider itself
        // anyway.
        if (server == null) return
        val snapshotFiles = fileProvider()
        files = snapshotFiles.toMap()
        catalog = buildCatalog(snapshotFiles)
    }

    /** 停 HTTP 监听（对称 [start]；幂等）。*/
    @Synchronized
    fun stop() {
        server?.stop()
        server = null
        files = emptyMap()
        // After stop, the catalog is reset to an empty list, and a later start takes a fresh file
        // snapshot.
        catalog = QuickShareCatalog(sessionRef = ref, items = emptyList())
    }

    /** 把 (id → File) 雕成 [QuickShareCatalog]（kind 按扩展粗分）。*/
    private fun buildCatalog(snapshot: List<Pair<String, File>>): QuickShareCatalog {
        val items = snapshot.map { (id, file) ->
            QuickShareItem(
                id = id,
                name = file.name,
                sizeBytes = file.length(),
                kind = kindOf(file)
            )
        }
        return QuickShareCatalog(sessionRef = ref, items = items)
    }

    /**
     * ref is added to the query unencoded, and the server drops the query when routing.
     */
    private fun buildUrl(hostAddress: String, port: Int): String = "http://$hostAddress:$port/?ref=$ref"

    private fun kindOf(file: File): String {
        // extension is the text after the last dot, lowercased so "SONG.WAV" maps to "render"; a
        // file with no dot gets "" and falls to "other".
        val ext = file.extension.lowercase()
        return when {
            ext in APP_EXTS -> QuickShareItem.KIND_APP
            ext in MODEL_EXTS -> QuickShareItem.KIND_MODEL
            ext in AUDIO_EXTS -> QuickShareItem.KIND_RENDER
            else -> QuickShareItem.KIND_OTHER
        }
    }

    private companion object {
        val APP_EXTS = setOf("apk", "msi", "exe")
        val MODEL_EXTS = setOf("onnx", "zip", "kbx")
        val AUDIO_EXTS = setOf("wav", "mp3", "flac")
    }
}
