package com.ralvevik.client.ui.export

/** 群组下的单个订阅配置。 */
data class ExportConfigEntry(
    val guid: String,
    val remarks: String,
    val isProtected: Boolean
)
