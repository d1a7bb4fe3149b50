package com.ralvevik.client.ui.export

/** UI state of the export selection: which groups are expanded. */
data class ExportUiState(val expandedGroups: Set<String> = emptySet())
