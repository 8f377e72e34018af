/*
 * Describes one shareable file as a serializable value. Its id forms the download path, while name
 * and size are for display only, and kind picks a label, defaulting to the generic category.
 */
package com.zenvibex.quickshare

import kotlinx.serialization.Serializable

/**
 * Quick Share 分享项描述。
 *
 * 纯数据类，可通过 kotlinx.serialization 编解码。
 */
@Serializable
data class QuickShareItem(
    /** 分享项标识，用于构造 download/<id>。 */
    val id: String,
    /** UI 展示名（不参与 URL 路由，仅用于列表）。 */
    val name: String,
    /** 文件字节数。 */
    val sizeBytes: Long,
    /** 分类标签：app / model / render / other。 */
    val kind: String = KIND_OTHER,
) {
    /**
     * These are the recognised kind values; any other string is shown with the generic file label
     * when the page is rendered.
     */
    companion object {
        const val KIND_APP = "app"
        const val KIND_MODEL = "model"
        const val KIND_RENDER = "render"
        const val KIND_OTHER = "other"
    }
}
