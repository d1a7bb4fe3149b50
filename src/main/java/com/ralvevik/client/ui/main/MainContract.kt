/*
 * Derives the main bar's status and its title and subtitle text from MainUiState.
 */
package com.ralvevik.client.ui.main

/**
 * Hides the status message and maps a connection-test status back to Connected or Disconnected by
 * isRunning; Testing is kept while isTesting is true.
 */
internal fun MainUiState.withoutServerStatusMessage(): MainUiState = copy(
    status = if (status is MainStatus.ConnectionTest || (status == MainStatus.Testing && !isTesting)) {
        if (isRunning) MainStatus.Connected else MainStatus.Disconnected
    } else {
        status
    },
    statusMessageVisible = false,
)

internal fun mainBarText(state: MainUiState, formattedStatus: String, connectedTitle: String): MainBarText = when {
    state.status == MainStatus.Connected -> MainBarText(
        title = connectedTitle,
        subtitle = if (state.statusMessageVisible) formattedStatus.replace('\n', ' ') else "",
    )
    // For "Fail\ncode 5", the title is "Fail" and, when the message is visible, the subtitle is
    // "code 5".
    state.status is MainStatus.ConnectionTest -> MainBarText(
        title = formattedStatus.lineSequence().first(),
        subtitle = if (state.statusMessageVisible) formattedStatus.lineSequence().drop(1).joinToString(" ") else "",
    )
    else -> MainBarText(title = formattedStatus, subtitle = "")
}
