package com.ralvevik.client.ui.main

/** Test rounds of the main screen. */
object SmartConnectRoundTracker {
    /** One test round: the group it covers ("" = every group) and the guids it tests. */
    data class Round(val groupId: String, val candidates: List<String>)
}
