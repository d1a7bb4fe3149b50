/*
 * Tests MainViewModel and MainDataSource directly, without a screen: keeping drag reordering in
 * storage, batch import of a base64 block, the duplicate identity, and the fallback rule for the
 * selected group. Servers are written straight to MmkvManager, and viewModel points the release
 * and IP URLs at an empty local server before it builds the model.
 */
package com.ralvevik.client.ui.main

import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.GroupMapItem
import com.ralvevik.client.fmt.ShareLinks
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.handler.MmkvManager.DEFAULT_SUBSCRIPTION_ID
import com.ralvevik.client.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The port is 1000 plus the length of the remarks, so "A", "BB" and "CCC" get 1001, 1002 and
     * 1003.
     */
    private fun add(remarks: String, group: String = DEFAULT_SUBSCRIPTION_ID): String {
        val profile = ShareLinks.parse("trojan://pw@127.0.0.1:${1000 + remarks.length}#$remarks")!!
        profile.subscriptionId = group
        return MmkvManager.encodeServerConfig("", profile)
    }

    private fun viewModel(): MainViewModel {
        val local = TestSupport.httpServer(emptyMap())
        MmkvManager.encodeSettings("pref_update_check_url", "$local/none")
        MmkvManager.encodeSettings("pref_ip_api_url", "$local/ip/{ip}")
        return MainViewModel(app)
    }

    @Test
    fun dragReorderIsKeptInStorage() {
        val a = add("A")
        val x = add("X", "other")
        val b = add("BB")
        val c = add("CCC")
        val model = viewModel()
        TestSupport.awaitMain { model.serversForGroup(DEFAULT_SUBSCRIPTION_ID).value.size == 3 }
        // Moving index 0 to index 2 in [a, b, c] gives [b, c, a].
        model.moveServer(DEFAULT_SUBSCRIPTION_ID, 0, 2)
        assertEquals(listOf(b, c, a), model.serversForGroup(DEFAULT_SUBSCRIPTION_ID).value.map { it.guid })
        // Storage starts as a, x, b, c. The default group's new order fills that group's own
        // slots, and x from "other" stays at index 1: b, x, c, a.
        TestSupport.awaitMain { MmkvManager.decodeAllServerList() == listOf(b, x, c, a) }
    }

    // Import takes plain lines; a base64 block of links is read too
    @Test
    fun batchImportReadsBase64Links() {
        val base64 = Utils.encodeBase64("trojan://pw@127.0.0.1:1#One\nss://YWVzLTI1Ni1nY206cHc@127.0.0.2:2#Two")
        // Both links in the block, one trojan and one ss, are counted: the result has an empty
        // list and 2 in both counts.
        assertEquals(MainDataSource.ImportResult(emptyList(), 2, 2), MainDataSource(app).importBatchConfig(base64, DEFAULT_SUBSCRIPTION_ID, true))
    }

    // Removing duplicates finds copies under other names; another port is no copy. The selected group falls back.
    @Test
    fun anotherPortIsNoDuplicateAndGroupFallback() {
        val profile = ShareLinks.parse("trojan://pw@127.0.0.1:1#One")!!
        assertNotEquals(profile.duplicateIdentity(), profile.copy(serverPort = "2").duplicateIdentity())
        val model = viewModel()
        val groups = listOf(GroupMapItem("a", "A"), GroupMapItem("b", "B"))
        model.onAction(MainAction.SelectGroup("b"))
        // A group that still exists is kept as it is.
        assertEquals("a", model.resolveSelectedGroup(groups, "a"))
        // A group that no longer exists falls back to "b", the group chosen through SelectGroup.
        assertEquals("b", model.resolveSelectedGroup(groups, "gone"))
        // With no group given, the only group left is returned.
        assertEquals("a", model.resolveSelectedGroup(groups.take(1), null))
        // With no groups at all, the result is the empty string.
        assertEquals("", model.resolveSelectedGroup(emptyList(), null))
    }
}
