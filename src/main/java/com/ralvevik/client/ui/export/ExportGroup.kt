package com.ralvevik.client.ui.export

/** 单个订阅及其下属配置列表。 */
data class ExportGroup(
    val subscriptionId: String,
    val title: String,
    val configs: List<ExportConfigEntry>,
    /** 群组内被勾选的 config guid 集合。 */
    val selectedGuids: Set<String> = emptySet()
)
