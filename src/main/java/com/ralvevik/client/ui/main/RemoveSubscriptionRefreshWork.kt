/*
 * Refreshes the selected guid, rebuilds the group tabs and shows a success toast.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.R

internal fun MainViewModel.removeSubscriptionRefreshWork() {
    refreshSelectedGuid()
    setupGroupTab(true)
    toast(dataSource.getString(R.string.toast_success))
}
