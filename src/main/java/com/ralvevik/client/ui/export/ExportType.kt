/*
 * Export kinds, each holding a string resource id for its label.
 */
package com.ralvevik.client.ui.export

import com.ralvevik.client.R

/** 导出类型：普通 / 受保护 */
enum class ExportType(val labelRes: Int) {
    NORMAL(R.string.export_type_normal),
    PROTECTED(R.string.export_type_protected)
}
