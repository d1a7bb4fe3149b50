/*
 * Holds the main screen's state and runs its actions. onAction dispatches each MainAction, mostly
 * by launching work in viewModelScope, and every change reaches the screen as a new copy of
 * MainUiState. Server lists flow from storage through loadGroup (cached per group) and
 * updateGroupUi (search filter) into each group's StateFlow; tab setup, searches, reloads and test
 * rounds all drive that path again. A test round stores delays, then may remove failed servers,
 * connect to the fastest one and reload the lists. The connection status changes both through
 * direct calls into CoreServiceManager and through the service's event stream, which is collected
 * from init.
 */
package com.ralvevik.client.ui.main

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvevik.client.R
import com.ralvevik.client.dto.CheckUpdateResult
import com.ralvevik.client.dto.GroupMapItem
import com.ralvevik.client.dto.SubscriptionUpdateResult
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.dto.entities.ServersCache
import com.ralvevik.client.extension.toast
import com.ralvevik.client.extension.toastError
import com.ralvevik.client.fmt.ShareLinks
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.handler.SettingsChangeManager
import com.ralvevik.client.handler.SubscriptionUpdater
import com.ralvevik.client.handler.UpdateChecker
import com.ralvevik.client.service.CoreServiceManager
import com.ralvevik.client.util.QRCodeDecoder
import com.ralvevik.client.util.TcpPing
import com.ralvevik.client.util.Utils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * State and actions of the main screen: group tabs, server lists, tests, imports and the connection.
 * Each group's whole server list is cached in groupDataCache (only under cacheMutex); its page
 * shows it through the group's flow in groupPageFlows, filtered by the search.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Gives the actions below their storage and string lookups. It is built once per view model
     * from the application.
     */
    internal val dataSource = MainDataSource(application)
    /**
     * Internal, so helpers in this package that are given the view model can change the state. The
     * screen collects only the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    /**
     * Holds the result of the update check that is shown as a banner; null hides it. Init sets it
     * only when the found version differs from the dismissed one.
     */
    val updateAnnouncementFlow = MutableStateFlow<CheckUpdateResult?>(null)
    /**
     * True while updateSubscriptionInternal runs.
     */
    val isLoading = MutableStateFlow(false)
    /** The id of each subscription once its update is done. */
    internal val subscriptionUpdated: SharedFlow<String> = SubscriptionUpdater.updated
    var mainScreenActive = false

    /**
     * Holds the current search text; empty means no filter. updateGroupUi reads it on every
     * update, so changing it shows nothing until the groups are reloaded, which is what Search
     * does.
     */
    internal var keywordFilter = ""
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * reloadAllGroups runs on this dispatcher, apart from the IO dispatcher used for storage
     * reads.
     */
    internal val preloadDispatcher: CoroutineDispatcher = Dispatchers.Default
    internal val cacheMutex = Mutex()
    /**
     * Every access in this class goes through cacheMutex, because loads of different groups can
     * run at the same time on other threads.
     */
    internal val groupDataCache = HashMap<String, List<ServersCache>>()
    /**
     * Each flow is created empty on first request, so a page can collect it before its group has
     * loaded.
     */
    internal val groupPageFlows: MutableMap<String, MutableStateFlow<List<ServersCache>>> = ConcurrentHashMap()
    /**
     * Holds one Mutex per group id, created on that group's first load.
     */
    internal val groupLoadMutexes: MutableMap<String, Mutex> = ConcurrentHashMap()
    internal val initialPageReady = CompletableDeferred<Unit>()
    internal var preloadJob: Job? = null
    /**
     * Holds the current reloadAllGroups job; a new reload cancels it.
     */
    internal var reloadJob: Job? = null
    /**
     * Holds the last save started by moveServer. The next save waits for it.
     */
    private var persistenceJob: Job? = null

    init {
        // The service may still run from before this screen was created, so the status starts from it.
        _uiState.update {
            val running = CoreServiceManager.isRunning()
            it.copy(isRunning = running, status = if (running) MainStatus.Connected else MainStatus.Disconnected)
        }
        // Other screens that change the stored groups ask for the tabs to be rebuilt.
        viewModelScope.launch { SettingsChangeManager.setupGroupTab.collect { setupGroupTab(true) } }
        // Collected in viewModelScope, so the collection stops when the view model is cleared.
        viewModelScope.launch { CoreServiceManager.events.collect(ServiceEventCollector(this@MainViewModel)) }
        viewModelScope.launch {
            // The GeoIP refresh reloads every tab, so it waits until the tabs are set up.
            setupGroupTab(false).join()
            refreshGeoIpIfDue(false)
        }
        viewModelScope.launch {
            val result = UpdateChecker.checkForUpdate().getOrNull()
            // A failed check at start stays silent; a dismissed version's banner is not shown again.
            if (result != null && result.latestVersion != MmkvManager.decodeSettingsString("pref_dismissed_update_version")) {
                updateAnnouncementFlow.value = result
            }
        }
    }

    /**
     * Returns at once, because long-running work is launched rather than awaited. The when is
     * exhaustive over MainAction, so a new action needs a branch here.
     */
    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.RemoveServer -> {
                dataSource.removeServer(action.guid)
                // Rebuilt from storage, so the tab's count and list drop the server.
                setupGroupTab(true)
            }
            is MainAction.SelectGroup -> _uiState.update { it.copy(selectedGroupId = action.groupId) }
            MainAction.RemoveAllServers -> removeAllServerWork()
            MainAction.RemoveDuplicateServers -> removeDuplicateServerWork()
            MainAction.RemoveInvalidServers -> removeInvalidServerWork()
            MainAction.DismissQRCodeDialog -> _uiState.update { it.copy(shareQRCodeBitmap = null) }
            is MainAction.Search -> {
                // Stored before the reload because updateGroupUi reads it. Every tab is reloaded,
                // not just the shown one, so switching tabs also shows filtered lists.
                keywordFilter = action.query
                reloadAllGroups(_uiState.value.groups.map { it.id })
            }
            MainAction.ExportAll -> ExportAllTask(this).run()
            // An empty group id makes one round over every group, so the sort and reload after it
            // cover them all.
            MainAction.TestRealAllServers -> testServers("", dataSource.getServerGuidList(""), realPing = true)
            MainAction.RestartService -> restartConnection()
            MainAction.SortByTestResults -> viewModelScope.launch { sortByTestResultsAsyncBody() }
            MainAction.PingSelectedSubscription -> {
                val groupId = _uiState.value.selectedGroupId
                testServers(groupId, dataSource.getGroupServerGuids(groupId), realPing = false)
            }
            MainAction.UpdateSubscriptions -> viewModelScope.launch {
                // A subscription without a URL, such as the default group, has nothing to fetch.
                openSubscriptionsAfterAdd(dataSource.getSubscriptions().filter { it.subscription.url.isNotBlank() }.map { it.guid })
            }
            MainAction.TestAllServers -> testAllServers()
            MainAction.LocateSelectedServer -> {
                // Nothing happens when no server is selected or when its config can no longer be
                // read.
                val guid = _uiState.value.selectedGuid ?: return
                val groupId = MmkvManager.decodeServerConfig(guid)?.subscriptionId ?: return
                // The pager turns to the server's group, whose page then scrolls to locateTarget.
                _uiState.update { it.copy(selectedGroupId = groupId, locateTarget = guid) }
            }
            is MainAction.SelectServer -> selectServer(action.guid)
            is MainAction.SingleTestServer -> testServers(_uiState.value.selectedGroupId, listOf(action.guid), realPing = false)
            MainAction.ToggleService -> {
                // Stopping goes straight to the service, and Disconnected follows from its Stopped
                // event. Starting goes through startConnection, which checks for a selection
                // first.
                if (CoreServiceManager.isRunning()) CoreServiceManager.stopService(getApplication()) else startConnection()
            }
            // Testing stays shown until testConnection returns either a success or a failure.
            MainAction.TestConnection -> viewModelScope.launch {
                _uiState.update { it.copy(status = MainStatus.Testing) }
                // fold turns a success into the "available" text filled with its value. A failure
                // becomes the error text with the exception's message, or an empty text when it
                // has none.
                val message = CoreServiceManager.testConnection().fold(
                    { dataSource.getString(R.string.connection_test_available, it) },
                    { dataSource.getString(R.string.connection_test_error, it.message.orEmpty()) },
                )
                // Sets statusMessageVisible so the result shows. Nothing in this branch hides it
                // again.
                _uiState.update { it.copy(status = MainStatus.ConnectionTest(message), statusMessageVisible = true) }
            }
            is MainAction.ShareQRCode -> profileText(action.guid, ShareLinks::toUri)?.let { link ->
                _uiState.update { it.copy(shareQRCodeBitmap = QRCodeDecoder.createQRCode(link)) }
            }
            is MainAction.ShareClipboard -> profileText(action.guid, ShareLinks::toUri)?.let(::copyToClipboard)
            is MainAction.ShareFullConfig -> profileText(action.guid, CoreServiceManager::fullConfig)?.let(::copyToClipboard)
            // Handled by MainActivity.
            is MainAction.ImportManually, is MainAction.EditServer, MainAction.ImportClipboard, MainAction.ExportGroupTxt -> Unit
        }
    }

    /**
     * The whole import runs on ioDispatcher, and the text is passed along unparsed.
     */
    fun importClipboard(text: String) {
        viewModelScope.launch(ioDispatcher) { BatchImportTask(this@MainViewModel, text).run() }
    }

    fun importConfigViaSub(groupId: String) {
        viewModelScope.launch { ImportConfigViaSubTask(this@MainViewModel, groupId).run() }
    }

    fun removeSubscription(groupId: String) {
        removeSubscriptionWork(groupId)
        removeSubscriptionRefreshWork()
    }

    fun copySubscriptionUrl(groupId: String) {
        viewModelScope.launch {
            // A subscription that cannot be decoded and a blank URL both end in the failure toast.
            val url = DecodeSubscriptionTask(groupId).decode()?.url
            if (url.isNullOrBlank()) toastError(R.string.toast_failure) else copyToClipboard(url)
        }
    }

    fun dismissUpdateAnnouncement() {
        // Stores the shown version, which init compares against on the next start.
        MmkvManager.encodeSettings("pref_dismissed_update_version", updateAnnouncementFlow.value?.latestVersion)
        updateAnnouncementFlow.value = null
    }

    /** Share links of the listed servers of the selected group, one a line. */
    fun exportGroupText(): String = currentServers().mapNotNull { ShareLinks.toUri(it.profile) }.joinToString("\n")

    /** Drag reorder inside a group's list, kept in storage. */
    fun moveServer(groupId: String, fromIndex: Int, toIndex: Int) {
        // Works on the shown list, so while a search filter is active the indices refer to the
        // filtered list.
        val flow = mutableServersForGroup(groupId)
        val servers = flow.value.toMutableList()
        // Out-of-range indices, including any index on an empty list, leave both the list and
        // storage unchanged.
        if (fromIndex !in servers.indices || toIndex !in servers.indices) return
        // The item is removed before it is added. For example, moving index 0 to 2 in [a, b, c]
        // removes a to give [b, c], then inserts it at 2 to give [b, c, a].
        servers.add(toIndex, servers.removeAt(fromIndex))
        // The page shows the move at once; its save waits for the previous move's save, so
        // quick drags are stored in the order they were made.
        flow.value = servers
        // Captured before persistenceJob is replaced, so the new job joins the save before it and
        // not itself.
        val previous = persistenceJob
        persistenceJob = viewModelScope.launch(ioDispatcher) {
            moveServerAfterJoin(previous, servers.map { it.guid }, groupId, servers)
        }
    }

    /**
     * Fixed statuses map to string resources, while the two that carry text show it unchanged.
     */
    fun formatStatus(status: MainStatus): String = when (status) {
        MainStatus.Disconnected -> dataSource.getString(R.string.connection_not_connected)
        MainStatus.Connecting -> dataSource.getString(R.string.quick_connect_progress_connecting)
        MainStatus.Connected -> dataSource.getString(R.string.connection_connected)
        MainStatus.Testing -> dataSource.getString(R.string.connection_test_testing)
        is MainStatus.ConnectionTest -> status.message
        is MainStatus.Failed -> status.message
    }

    /**
     * Empty when nothing is selected or when the selected config has been removed.
     */
    fun connectedServerTitle(): String =
        _uiState.value.selectedGuid?.let { MmkvManager.decodeServerConfig(it)?.remarks }.orEmpty()

    /** The located server has been scrolled to; the next locate request sets the target anew. */
    fun locateDone() = _uiState.update { it.copy(locateTarget = null) }

    /**
     * Returns a read-only view of the same flow, so pages can only collect it and only this class
     * writes to it.
     */
    fun serversForGroup(id: String): StateFlow<List<ServersCache>> = mutableServersForGroup(id)

    internal fun mutableServersForGroup(id: String): MutableStateFlow<List<ServersCache>> =
        groupPageFlows.getOrPut(id) { MutableStateFlow(emptyList()) }

    /**
     * The two layout settings are read before the launch, so they change at once while the tab
     * rebuild runs later. The returned job lets init wait for the rebuild.
     */
    fun setupGroupTab(forceRefresh: Boolean, preferredSelectedGroupId: String? = null): Job {
        _uiState.update {
            it.copy(
                doubleColumnDisplay = MmkvManager.decodeSettingsBool("pref_double_column_display", false),
                confirmRemove = MmkvManager.decodeSettingsBool("pref_confirm_remove", false),
            )
        }
        return viewModelScope.launch { setupGroupTabBody(forceRefresh, preferredSelectedGroupId) }
    }

    /** The servers of a group, from the cache unless [refresh] is set. */
    internal suspend fun loadGroup(groupId: String, refresh: Boolean): List<ServersCache> =
        // One lock per group: a second load of a group waits for the first and, without
        // refresh, takes the list that the first one cached.
        groupLoadMutexes.getOrPut(groupId) { Mutex() }.withLock {
            // With refresh set, the cache is skipped, but the fresh list still overwrites it
            // below.
            val cached = if (refresh) null else cacheMutex.withLock { groupDataCache[groupId] }
            // The load itself runs outside cacheMutex, so a slow group does not block cache access
            // for the other groups.
            cached ?: groupServersCache(groupId).also { servers ->
                cacheMutex.withLock { groupDataCache[groupId] = servers }
            }
        }

    /**
     * Reads storage on ioDispatcher, whatever dispatcher the caller is on.
     */
    internal suspend fun buildServersCache(guids: List<String>): List<ServersCache> =
        withContext(ioDispatcher) { dataSource.getServersCache(guids) }

    /** Shows a group's servers that match the search filter. */
    internal fun updateGroupUi(groupId: String, servers: List<ServersCache>) {
        // Only the shown list is filtered; the cache keeps the whole group.
        mutableServersForGroup(groupId).value = if (keywordFilter.isEmpty()) {
            servers
        } else {
            // The match ignores case and checks the remarks or the server address, where a null
            // address counts as empty. For example, the filter "de" matches the remarks
            // "Germany-DE".
            servers.filter {
                it.profile.remarks.contains(keywordFilter, ignoreCase = true) ||
                    it.profile.server.orEmpty().contains(keywordFilter, ignoreCase = true)
            }
        }
    }

    internal fun reloadAllGroups(groupIds: List<String>) {
        // One reload at a time; a sort joins reloadJob before it scrolls to the top.
        reloadJob?.cancel()
        reloadJob = viewModelScope.launch(preloadDispatcher) {
            // Cleared first, so each group is built again from storage with current delays and countries.
            clearGroupDataCache()
            // Groups load one after another in the given order. A cancel at a suspension point
            // leaves the remaining groups with their previous lists.
            groupIds.forEach { updateGroupUi(it, loadGroup(it, false)) }
        }
    }

    /** The preferred group if it exists, else the selected one, else the first. */
    internal fun resolveSelectedGroup(groups: List<GroupMapItem>, preferredSelectedGroupId: String?): String {
        // Example: with groups [a, b], a preferred id c and a selected b, the result is b. If b is
        // also gone, the result is a, and with no groups it is an empty string.
        val ids = groups.map { it.id }
        return preferredSelectedGroupId?.takeIf { it in ids }
            ?: _uiState.value.selectedGroupId.takeIf { it in ids }
            ?: ids.firstOrNull().orEmpty()
    }

    /** Group ids by distance from [initialIndex] (next, previous, …), without the initial one. */
    internal fun radialPreloadOrder(groups: List<GroupMapItem>, initialIndex: Int): List<String> {
        val order = ArrayList<String>()
        // Trace with 4 groups and initialIndex 1: distance 1 adds the ids at indices 2 and 0,
        // distance 2 adds index 3 (index -1 is dropped by getOrNull), and distance 3 adds nothing.
        for (distance in 1 until groups.size) {
            groups.getOrNull(initialIndex + distance)?.let { order.add(it.id) }
            groups.getOrNull(initialIndex - distance)?.let { order.add(it.id) }
        }
        return order
    }

    internal fun refreshSelectedGuid() {
        _uiState.update { it.copy(selectedGuid = dataSource.getSelectServer()) }
    }

    /** The listed servers of the selected group. */
    internal fun currentServers(): List<ServersCache> = serversForGroup(_uiState.value.selectedGroupId).value

    /** Removes those of [guids] (the listed servers by default) whose last test failed; returns how many. */
    internal fun removeInvalidServerInternal(guids: List<String> = currentServers().map { it.guid }): Int {
        // Only a failed test (-1) counts; an untested server (0) stays.
        val invalid = guids
            .filter { (MmkvManager.decodeServerAffiliationInfo(it)?.testDelayMillis ?: 0L) < 0L }
        // Each server is removed through dataSource. The returned count lets callers report how
        // many were removed.
        invalid.forEach(dataSource::removeServer)
        return invalid.size
    }

    internal suspend fun sortByTestResultsInternal() {
        val groupId = _uiState.value.selectedGroupId
        // Sorts only the selected group, read at call time, on ioDispatcher.
        withContext(ioDispatcher) { dataSource.sortByTestResultsForSub(groupId) }
    }

    internal suspend fun handleServiceEvent(event: MainServiceEvent) {
        // All three events replace the status, so a Connecting or test message is overwritten.
        _uiState.update {
            when (event) {
                MainServiceEvent.Started -> it.copy(isRunning = true, status = MainStatus.Connected)
                MainServiceEvent.Stopped -> it.copy(isRunning = false, status = MainStatus.Disconnected)
                is MainServiceEvent.Failed -> it.copy(isRunning = false, status = MainStatus.Failed(event.message))
            }
        }
        // Only the selected group's page is rebuilt after a service event.
        val groupId = _uiState.value.selectedGroupId
        updateGroupUi(groupId, ServiceEventGroupLoader(this, groupId).load())
    }

    internal suspend fun updateSubscriptionInternal(subId: String): SubscriptionUpdateResult {
        isLoading.value = true
        // Cleared in finally, so the progress bar also stops when the update fails or is cancelled.
        try {
            return SubscriptionUpdater.update(getApplication(), subId)
        } finally {
            isLoading.value = false
        }
    }

    internal fun showSubscriptionUpdateResult(result: SubscriptionUpdateResult) {
        // No success and no failure: no subscription was enabled with a URL to fetch.
        if (result.successCount + result.failureCount == 0) {
            toast(dataSource.getString(R.string.title_update_subscription_no_subscription))
        } else {
            // Example: 2 successes, 1 failure and 30 configs fill the result string in that order.
            toast(dataSource.getString(R.string.title_update_subscription_result, result.successCount, result.failureCount, result.configCount))
        }
        // The tabs are rebuilt even when every update failed.
        setupGroupTab(true)
        // The auto-test needs at least one successful update. It then tests every group, not only
        // the updated ones.
        if (result.successCount > 0 && MmkvManager.decodeSettingsBool("pref_auto_test_after_update_subscription", false)) {
            testAllServers()
        }
    }

    // Both post to the main thread, which a Toast needs: imports call them from the IO dispatcher.
    fun toast(message: String) {
        viewModelScope.launch { getApplication<Application>().toast(message) }
    }

    fun toastError(@StringRes resId: Int) {
        viewModelScope.launch { getApplication<Application>().toastError(resId) }
    }

    /**
     * An empty group id makes one TCP round over all servers, and every tab reloads afterwards.
     */
    private fun testAllServers() = testServers("", dataSource.getServerGuidList(""), realPing = false)

    /** One test round: delays of [guids] stored (-1 = failed), then sort, clean-up and auto-connect as set. */
    private fun testServers(groupId: String, guids: List<String>, realPing: Boolean) {
        viewModelScope.launch {
            val round = SmartConnectRoundTracker.Round(groupId, guids)
            // Set before the first suspension, so the status line changes at once.
            _uiState.update { it.copy(isTesting = true, status = MainStatus.Testing) }
            val servers = buildServersCache(guids)
            // Clears the round's old delays and refreshes its hosts' countries before the pings start.
            preWarmGeoIp(this@MainViewModel, round, servers, groupId)
            // Starts one async per server inside this launch, so all pings run concurrently and
            // awaitAll waits for every one.
            servers.map { server ->
                async {
                    val millis = if (realPing) {
                        CoreServiceManager.realPing(server.guid)
                    } else {
                        // A missing or unreadable port gives port 0, which fails the ping (-1).
                        TcpPing.tcping(server.profile.server.orEmpty(), server.profile.serverPort?.toIntOrNull() ?: 0)
                    }
                    // Each delay is stored as soon as its own ping returns, so they are stored in
                    // completion order.
                    MmkvManager.encodeServerTestDelayMillis(server.guid, millis)
                }
            }.awaitAll()
            onTestsFinishedClear(round, viewModelScope)
            if (MmkvManager.decodeSettingsBool("pref_auto_remove_invalid_after_test", false)) {
                // The round's servers, which for "test all" are those of every group, not only the shown one.
                removeInvalidServerInternal(guids)
            }
            if (MmkvManager.decodeSettingsBool("pref_auto_connect_fastest", false)) {
                // Built again to read the delays this round stored; only a server that answered is taken.
                buildServersCache(guids).minWithOrNull(TestDelayComparator())?.takeIf { it.testDelayMillis > 0 }?.let { fastest ->
                    // Read before selectServer, which restarts a running connection itself; only a
                    // stopped one is started here.
                    val running = CoreServiceManager.isRunning()
                    selectServer(fastest.guid)
                    if (!running) startConnection()
                }
            }
            // isTesting is cleared first: withoutServerStatusMessage replaces Testing only when no
            // test runs.
            _uiState.update { it.copy(isTesting = false).withoutServerStatusMessage() }
            // An empty group id marks a whole-round test, so every tab reloads. Otherwise only the
            // tested group is rebuilt, from the round.
            if (groupId.isEmpty()) {
                reloadAllGroups(_uiState.value.groups.map { it.id })
            } else {
                updateGroupUi(groupId, RoundGroupLoader(this@MainViewModel, round).load())
            }
        }
    }

    private fun selectServer(guid: String) {
        // Compared before the store and the state update below, which make the two ids equal.
        val changed = guid != _uiState.value.selectedGuid
        MmkvManager.setSelectServer(guid)
        _uiState.update { it.copy(selectedGuid = guid) }
        // Only a change of server restarts a running connection; the same one again leaves it be.
        if (changed && CoreServiceManager.isRunning()) restartConnection()
    }

    private fun startConnection() {
        // Uses the selection held in state, not the one in storage. A null selection shows a toast
        // and starts nothing.
        val guid = _uiState.value.selectedGuid
        if (guid == null) {
            toastError(R.string.quick_connect_no_server)
            return
        }
        // Connected or Failed follows from the service's events (handleServiceEvent).
        _uiState.update { it.copy(status = MainStatus.Connecting) }
        CoreServiceManager.startService(getApplication(), guid)
    }

    private fun restartConnection() {
        // Stop is issued first, then start with the current selection, which also sets Connecting.
        CoreServiceManager.stopService(getApplication())
        startConnection()
    }

    /** The text [convert] makes of a stored server; a failure toast when there is none. */
    private fun profileText(guid: String, convert: (ProfileItem) -> String?): String? {
        // A missing config and a convert that returns null both give null and one failure toast.
        val text = MmkvManager.decodeServerConfig(guid)?.let(convert)
        if (text == null) toastError(R.string.toast_failure)
        return text
    }

    private fun copyToClipboard(text: String) {
        // The success toast follows every copy, whatever the text was.
        Utils.setClipboard(getApplication(), text)
        toast(dataSource.getString(R.string.toast_success))
    }
}
