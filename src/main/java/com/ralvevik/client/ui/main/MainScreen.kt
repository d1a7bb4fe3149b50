/*
 * Builds the main server-list screen from the view model's state. It collects the UI state,
 * loading and update-announcement flows, keeps its own UI state for search, the menu sheet,
 * dialogs and sharing, and sends every user intent upward through onAction or onNavigate. Each
 * group is one page of a HorizontalPager, with a tab bar when there is more than one group. Two
 * LaunchedEffects keep the pager page and the view model's selected group in step in both
 * directions. Per-group list and grid scroll states live in maps owned here and are pruned when
 * groups disappear.
 */
package com.ralvevik.client.ui.main

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.ui.compose.ConnectionMiniStats
import com.ralvevik.client.ui.compose.LocalDarkTheme
import com.ralvevik.client.ui.compose.QRCodeDialog
import com.ralvevik.client.ui.subscription.SubEditActivity
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Each new
    // uiState value recomposes the whole screen.
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val updateAnnouncement by mainViewModel.updateAnnouncementFlow.collectAsStateWithLifecycle()
    val groups = uiState.groups
    val isLoading by mainViewModel.isLoading.collectAsStateWithLifecycle()
    val isRunning = uiState.isRunning
    // Title and subtitle shown in the bottom bar
    val barText = mainBarText(
        uiState,
        mainViewModel.formatStatus(uiState.status),
        mainViewModel.connectedServerTitle(),
    )

    // Keyed on mainViewModel, so a new view model restarts the effect. The flag is true while the
    // screen is resumed and false after pause or when MainScreen leaves composition.
    LifecycleResumeEffect(mainViewModel) {
        mainViewModel.mainScreenActive = true
        onPauseOrDispose {
            mainViewModel.mainScreenActive = false
        }
    }

    // True when the selected server of a running connection has a positive test delay.
    val selectedGuid = uiState.selectedGuid
    // This is read from storage on every recomposition while running. A missing record maps to -1,
    // and a delay of 0 also gives false. For example, testDelayMillis 120 gives true, while null
    // gives -1 and so false.
    val useRealDelay = if (isRunning && selectedGuid != null) {
        val p = MmkvManager.decodeServerAffiliationInfo(selectedGuid)
        (p?.testDelayMillis ?: -1L) > 0
    } else {
        false
    }

    val doubleColumnDisplay = uiState.doubleColumnDisplay
    val confirmRemove = uiState.confirmRemove
    val shareQRCodeBitmap = uiState.shareQRCodeBitmap
    val scrollToTopTick = uiState.scrollToTopTick

    val darkTheme = LocalDarkTheme.current

    // Uses plain remember, not rememberSaveable, so this flag and the search and dialog flags
    // below reset on configuration changes.
    var mainSheetState by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    var searchVisible by remember { mutableStateOf(false) }
    // The query is kept locally for the text field and GroupPagerPage. It is also sent to the view
    // model through MainAction.Search on every change.
    var searchQuery by remember { mutableStateOf("") }

    // Dialog state
    var showDeleteAllDialog by remember { mutableStateOf(false) }
    var showDeleteDuplicatesDialog by remember { mutableStateOf(false) }
    var showDeleteInvalidDialog by remember { mutableStateOf(false) }
    // A non-null value means the single-remove confirmation dialog is showing for that guid.
    // Dismiss and confirm both reset it to null.
    var pendingRemoveGuid by remember { mutableStateOf<String?>(null) }
    // Auto scroll-to-top toggle, persisted in settings
    var autoScrollToTop by remember {
        // Read only once, when first composed. onToggleAutoScroll writes changes back under the
        // same key, so the two key strings must stay identical.
        mutableStateOf(MmkvManager.decodeSettingsBool("pref_auto_scroll_to_top", true))
    }
    // Share target dialog
    var shareTargetData by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) }

    // Removes a server right away, or asks for confirmation first when confirmRemove is set.
    val requestRemoveServer: (String) -> Unit = { guid ->
        if (confirmRemove) {
            // The removal is deferred here. MainDialogs shows the prompt, and its onConfirmRemove
            // sends RemoveServer with this guid.
            pendingRemoveGuid = guid
        } else {
            onAction(MainAction.RemoveServer(guid))
        }
    }

    // One pager page per visible group. Keep a persistent list/grid state per group so each
    // swipe restores that group's previous scroll instead of losing it with the page subtree.
    val pagerState = rememberPagerState(pageCount = { groups.size.coerceAtLeast(1) })
    // The maps are owned here rather than inside a page, so a group's state outlives the page's
    // subtree when it scrolls out of the pager. Both maps are handed to every GroupPagerPage.
    val groupListStates = remember { mutableStateMapOf<String, LazyListState>() }
    val groupGridStates = remember { mutableStateMapOf<String, LazyGridState>() }
    // rememberUpdatedState lets the long-lived settled-page collector below read the current
    // groups without being restarted on every groups change.
    val groupsState = rememberUpdatedState(groups)
    // Runs again whenever groups changes and drops scroll states whose group id is gone. For
    // example, going from groups [A, B, C] to [A, C] removes B's entries from both maps.
    LaunchedEffect(groups) {
        val validIds = groups.map { it.id }.toSet()
        groupListStates.keys.retainAll(validIds)
        groupGridStates.keys.retainAll(validIds)
    }
    // Sync pager position to incoming selectedGroupId (e.g., from view-model or tab tap).
    LaunchedEffect(uiState.selectedGroupId, groups.size) {
        // There is no page to move to. The pager still reports one page, because pageCount is
        // coerced to at least 1.
        if (groups.isEmpty()) return@LaunchedEffect
        // A selected id that is unknown or null falls back to page 0. For example, selecting "B"
        // in [A, B, C] gives 1, and selecting "X" gives 0.
        val target = groups.indexOfFirst { it.id == uiState.selectedGroupId }
            .takeIf { it >= 0 } ?: 0
        // Compares against settledPage so no scroll is issued when the pager already rests on the
        // target group.
        if (pagerState.settledPage != target) {
            // Failures while scrolling are ignored.
            runCatching { pagerState.scrollToPage(target) }
        }
    }
    // Report the group of the settled page as the selected group.
    LaunchedEffect(pagerState) {
        // Keyed on pagerState, so this collector runs for the pager's lifetime. Only settled pages
        // are reported, so pages passed mid-swipe never send SelectGroup, and distinctUntilChanged
        // drops repeated values.
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { settledPage ->
                val groupsList = groupsState.value
                // Guards against a settled page that is out of range, such as the single
                // placeholder page when groups is empty or a stale index after groups shrank.
                if (settledPage in groupsList.indices) {
                    onAction(MainAction.SelectGroup(groupsList[settledPage].id))
                }
            }
    }

    // Every confirm callback clears its own flag before sending the action, so the dialog closes
    // even if the action fails. The three bulk deletes are only reached through the more-menu
    // items that set these flags.
    MainDialogs(
        showDeleteAllDialog = showDeleteAllDialog,
        onDismissDeleteAll = { showDeleteAllDialog = false },
        onConfirmDeleteAll = { showDeleteAllDialog = false; onAction(MainAction.RemoveAllServers) },
        showDeleteDuplicatesDialog = showDeleteDuplicatesDialog,
        onDismissDeleteDuplicates = { showDeleteDuplicatesDialog = false },
        onConfirmDeleteDuplicates = { showDeleteDuplicatesDialog = false; onAction(MainAction.RemoveDuplicateServers) },
        showDeleteInvalidDialog = showDeleteInvalidDialog,
        onDismissDeleteInvalid = { showDeleteInvalidDialog = false },
        onConfirmDeleteInvalid = { showDeleteInvalidDialog = false; onAction(MainAction.RemoveInvalidServers) },
        pendingRemoveGuid = pendingRemoveGuid,
        onDismissRemove = { pendingRemoveGuid = null },
        onConfirmRemove = { guid -> pendingRemoveGuid = null; onAction(MainAction.RemoveServer(guid)) },
    )

    // Share options dialog
    shareTargetData?.let { (guid, profile, fullConfig) ->
        ShareMethodDialog(
            guid = guid,
            profile = profile,
            fullConfig = fullConfig,
            onDismiss = { shareTargetData = null },
            onAction = onAction,
            requestRemove = requestRemoveServer,
        )
    }

    // QR-code dialog for the shared config
    shareQRCodeBitmap?.let { bmp ->
        QRCodeDialog(
            bitmap = bmp,
            onDismiss = { onAction(MainAction.DismissQRCodeDialog) },
        )
    }

    // The sheet's visibility comes from mainSheetState, which onMenuClick in the top bar sets to
    // true.
    MainMenuSheet(
        visible = mainSheetState,
        onDismiss = { mainSheetState = false },
        onNavigate = onNavigate,
    )

    Scaffold(
        topBar = {
            MainTopBar(
                isLoading = isLoading,
                showSearch = searchVisible,
                searchQuery = searchQuery,
                autoScrollEnabled = autoScrollToTop,
                onToggleAutoScroll = {
                    autoScrollToTop = it
                    MmkvManager.encodeSettings("pref_auto_scroll_to_top", it)
                },
                onSearchQueryChange = {
                    searchQuery = it
                    onAction(MainAction.Search(it))
                },
                onSearchClose = {
                    searchQuery = ""
                    onAction(MainAction.Search(""))
                    searchVisible = false
                },
                onSearchToggle = { searchVisible = it },
                onMenuClick = { mainSheetState = true },
                onAction = onAction,
                onMoreMenuAction = { menuAction ->
                    when (menuAction) {
                        // Three items (DeleteAll, DeleteDuplicate, DeleteInvalid) only raise a
                        // confirmation flag. The rest map directly to one MainAction each, and
                        // ExportSubTxt maps to ExportGroupTxt.
                        MainMoreMenuAction.ExportAll -> onAction(MainAction.ExportAll)
                        MainMoreMenuAction.TestAllRealPing -> onAction(MainAction.TestRealAllServers)
                        MainMoreMenuAction.RestartService -> onAction(MainAction.RestartService)
                        MainMoreMenuAction.DeleteAll -> showDeleteAllDialog = true
                        MainMoreMenuAction.DeleteDuplicate -> showDeleteDuplicatesDialog = true
                        MainMoreMenuAction.DeleteInvalid -> showDeleteInvalidDialog = true
                        MainMoreMenuAction.SortByTestResults -> onAction(MainAction.SortByTestResults)
                        MainMoreMenuAction.PingSelectedSubscription -> onAction(MainAction.PingSelectedSubscription)
                        MainMoreMenuAction.ExportSubTxt -> onAction(MainAction.ExportGroupTxt)
                        MainMoreMenuAction.UpdateSubscriptions -> onAction(MainAction.UpdateSubscriptions)
                        MainMoreMenuAction.TestAll -> onAction(MainAction.TestAllServers)
                        MainMoreMenuAction.LocateSelected -> onAction(MainAction.LocateSelectedServer)
                    }
                },
            )
        },
        bottomBar = {
            Column {
                // Connection traffic stats are only composed while the connection runs. The bottom
                // bar's subtitle is likewise hidden when the status is Disconnected.
                if (isRunning) {
                    ConnectionMiniStats(modifier = Modifier.padding(bottom = 4.dp))
                }
                MainBottomBar(
                    text = barText.title,
                    subText = if (uiState.status != MainStatus.Disconnected) barText.subtitle else null,
                    isRunning = isRunning,
                    useRealDelay = useRealDelay,
                    darkTheme = darkTheme,
                    onAction = onAction,
                )
            }
        },
        floatingActionButton = {},
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets,
    ) { innerPadding ->
        // Only the top inset is applied, so the pager content can scroll under the bottom bar.
        val pageBreathTop = 4.dp
        // Only the top inset is applied here. The bottom bar space is left to each page's 88.dp
        // bottom content padding.
        val pagerModifier = Modifier
            .fillMaxSize()
            .padding(top = innerPadding.calculateTopPadding())
        // With no groups the scaffold body stays empty, with no banner, tabs or pager.
        if (groups.isNotEmpty()) {
            Column(modifier = pagerModifier) {
                updateAnnouncement?.let { announcement ->
                    UpdateAnnouncementBanner(
                        result = announcement,
                        onUpdateClick = { onNavigate(MainDestination.CheckUpdate) },
                        onDismiss = { mainViewModel.dismissUpdateAnnouncement() },
                    )
                }

                if (groups.size > 1) {
                    // currentPage can briefly exceed lastIndex after groups shrink, so it is
                    // clamped. Since groups.size > 1 here, lastIndex is at least 1.
                    val pagerPageIndex = pagerState.currentPage.coerceIn(0, groups.lastIndex)
                    GroupTabBar(
                        groups = groups,
                        selectedTabIndex = pagerPageIndex,
                        mainViewModel = mainViewModel,
                        onTabClick = { index ->
                            // Animate to the selected tab.
                            coroutineScope.launch {
                                // The animation only moves the pager. The selected group is
                                // reported by the settled-page collector once the animation
                                // settles.
                                pagerState.animateScrollToPage(index)
                            }
                        },
                    )
                }

                // One page on each side of the visible one stays composed. Pages are keyed by
                // group id, so a page keeps its identity when groups reorder. The "group-page-"
                // fallback key covers an index beyond the current list.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                    userScrollEnabled = true,
                    key = { index -> groups.getOrNull(index)?.id ?: "group-page-$index" },
                ) { pageIndex ->
                    val pageGroup = groups.getOrNull(pageIndex) ?: return@HorizontalPager
                    val groupId = pageGroup.id
                    val targetGuid = uiState.locateTarget
                    // A group with this exact id gets no remove-subscription callback, and
                    // GroupPagerPage is told it is protected.
                    val isProtectedFreesub = groupId == "freesub-protected"
                    // A group with an empty id gets null for all five subscription callbacks
                    // below. Null is passed so the page can leave those actions out for that
                    // group.
                    val onEditSubscription = if (groupId.isEmpty()) {
                        null
                    } else {
                        {
                            // Open the subscription editor for this group.
                            context.startActivity(
                                Intent(context, SubEditActivity::class.java)
                                    .putExtra("subId", groupId)
                            )
                        }
                    }
                    // The import runs on the view model directly, scoped to this page's group id
                    // rather than the selected group.
                    val onImportSubConfig = if (groupId.isEmpty()) {
                        null
                    } else {
                        { mainViewModel.importConfigViaSub(groupId) }
                    }
                    // Sends PingSelectedSubscription, which is the same action as the more menu's
                    // item and carries no group id of its own.
                    val onPingElement = if (groupId.isEmpty()) {
                        null
                    } else {
                        { onAction(MainAction.PingSelectedSubscription) }
                    }
                    // The only callback with two reasons to be null: an empty id or the protected
                    // group id.
                    val onRemoveSubscription = if (groupId.isEmpty() || isProtectedFreesub) {
                        null
                    } else {
                        { mainViewModel.removeSubscription(groupId) }
                    }
                    val onCopyUrl = if (groupId.isEmpty()) {
                        null
                    } else {
                        { mainViewModel.copySubscriptionUrl(groupId) }
                    }
                    // Each page gets the shared search query, selection, locate target and
                    // scroll-to-top tick. Share callbacks only store a Triple whose Boolean marks
                    // a full-config share, and that Triple opens ShareMethodDialog above.
                    GroupPagerPage(
                        groupId = groupId,
                        model = mainViewModel,
                        selectedGuid = selectedGuid,
                        targetGuid = targetGuid,
                        doubleColumnDisplay = doubleColumnDisplay,
                        confirmRemove = confirmRemove,
                        searchQuery = searchQuery,
                        scrollToTopTick = scrollToTopTick,
                        groupListStates = groupListStates,
                        groupGridStates = groupGridStates,
                        onSelectServer = { guid -> onAction(MainAction.SelectServer(guid)) },
                        onEditServer = { guid, profile ->
                            onAction(MainAction.EditServer(guid, profile))
                        },
                        onShareConfig = { guid, profile -> shareTargetData = Triple(guid, profile, false) },
                        onShareFullConfig = { guid, profile -> shareTargetData = Triple(guid, profile, true) },
                        onRemoveServer = requestRemoveServer,
                        onTestServer = { guid -> onAction(MainAction.SingleTestServer(guid)) },
                        onEditSubscription = onEditSubscription,
                        onImportSubConfig = onImportSubConfig,
                        onPingElement = onPingElement,
                        onRemoveSubscription = onRemoveSubscription,
                        onCopyUrl = onCopyUrl,
                        isProtectedFreesub = isProtectedFreesub,
                        contentPadding = PaddingValues(
                            start = 12.dp,
                            top = pageBreathTop,
                            end = 12.dp,
                            bottom = 88.dp,
                        ),
                    )
                }
            }
        }
    }
}
