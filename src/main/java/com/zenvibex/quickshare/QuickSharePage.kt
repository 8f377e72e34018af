/*
 * Builds the whole share page as one HTML string from a catalog. Each item becomes a download-link
 * row carrying its escaped name, a kind label and a readable size. The rows are then spliced into
 * a fixed page that also shows the catalog's app name and invite code. The private helpers only
 * format values for those rows and headers and keep no state.
 */
package com.zenvibex.quickshare

/**
 * Quick Share 向导页 HTML 渲染器。
 *
 * 纯函数、无 side effect、零 Android 依赖。
 */
object QuickSharePage {

    /**
     * 渲染 HTML。
     *
     * @param catalog 当前分享目录
     */
    fun render(
        catalog: QuickShareCatalog,
    ): String {
        // Rows are joined with newlines, so an empty item list yields an empty string, which
        // ifEmpty swaps for a single placeholder paragraph.
        val rowsHtml = catalog.items.joinToString("\n") {
            """
            |<a class="row" href="/download/${it.id}" download>
            |  <span class="name">${escape(it.name)}</span>
            |  <span class="meta">${kindLabel(it.kind)} · ${humanSize(it.sizeBytes)}</span>
            |</a>""".trimMargin()
        }.ifEmpty { "<p class='empty'>暂无可分享的文件</p>" }

        // trimMargin strips everything up to each leading bar, so the indentation of this source
        // never reaches the output; app and ref are escaped here, while rowsHtml is inserted as
        // built above.
        return """
        |<!DOCTYPE html>
        |<html lang="zh-CN">
        |<head>
        |<meta charset="utf-8">
        |<meta name="viewport" content="width=device-width, initial-scale=1">
        |<title>${escape(catalog.app)} 快传</title>
        |<style>
        |  body{font-family:system-ui,-apple-system,sans-serif;margin:0;background:#f5f6fa;color:#222}
        |  .wrap{max-width:520px;margin:0 auto;padding:24px 16px 48px}
        |  h1{font-size:22px;margin:8px 0 4px}
        |  .sub{color:#666;font-size:14px;margin-bottom:20px}
        |  .ref{background:#fff3d6;border-radius:10px;padding:12px 14px;font-size:15px;margin-bottom:20px}
        |  .ref b{font-size:18px;letter-spacing:1px;font-family:monospace}
        |  .row{display:flex;flex-direction:column;gap:4px;background:#fff;border-radius:12px;
        |       padding:14px 16px;margin-bottom:10px;text-decoration:none;color:#222;
        |       box-shadow:0 1px 3px rgba(0,0,0,.06)}
        |  .row:active{background:#eef3ff}
        |  .name{font-size:15px;font-weight:600;word-break:break-all}
        |  .meta{font-size:13px;color:#888}
        |  .empty{color:#888;text-align:center;padding:24px}
        |</style>
        |</head>
        |<body><div class="wrap">
        |  <h1>${escape(catalog.app)} 面对面快传</h1>
        |  <p class="sub">点击文件即可下载保存</p>
        |  <div class="ref">邀请码：<b>${escape(catalog.sessionRef)}</b><br>
        |  <span style="font-size:13px;color:#996a00">装好 App 后在「营销中心 → 输入邀请码」领取积分奖励</span></div>
        |  $rowsHtml
        |</div></body>
        |</html>""".trimMargin()
    }

    /**
     * Unknown or empty kind strings fall through to the generic file label.
     */
    private fun kindLabel(kind: String): String = when (kind) {
        QuickShareItem.KIND_APP -> "安装包"
        QuickShareItem.KIND_MODEL -> "模型资源"
        QuickShareItem.KIND_RENDER -> "音频成品"
        else -> "文件"
    }

    /**
     * Picks the largest binary unit the size reaches and prints one decimal. For example, 1536
     * fails the GB and MB checks, passes the 1024 check and gives 1536/1024 = 1.5 KB; below 1024
     * the raw byte count is shown.
     */
    private fun humanSize(bytes: Long): String {
        return when {
            // The L suffix makes the comparison Long arithmetic, while the divisor 1024*1024*1024
            // still fits in Int.
            bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(bytes.toDouble() / (1024 * 1024 * 1024))
            bytes >= 1024L * 1024 -> "%.1f MB".format(bytes.toDouble() / (1024 * 1024))
            bytes >= 1024L -> "%.1f KB".format(bytes.toDouble() / 1024)
            else -> "$bytes B"
        }
    }

    /** 简单 HTML 转义。 */
    private fun escape(raw: String): String =
        raw.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
}
