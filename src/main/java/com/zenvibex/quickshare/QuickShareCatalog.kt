/*
 * Describes the whole share as a serializable value: the app name and invite code shown on the page,
 * and the items listed there and in the /catalog JSON.
 */
package com.zenvibex.quickshare

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Quick Share 分享目录。
 *
 * 纯数据类，可通过 kotlinx.serialization 编解码。
 */
@Serializable
data class QuickShareCatalog(
    /** 会话邀请码（页面展示）。 */
    val sessionRef: String,
    /** 当前可下载的分享项。 */
    val items: List<QuickShareItem>,
    /** 页面展示的应用名。 */
    val app: String = "App",
) {
    /** 编码为 `/catalog` 返回的 JSON。 */
    fun toJson(): String = Json.encodeToString(this)
}
