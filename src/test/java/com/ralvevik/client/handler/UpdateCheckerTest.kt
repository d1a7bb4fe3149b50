/*
 * Checks that UpdateChecker.checkForUpdate offers a release only when its tag is newer than the
 * running build. A local server serves one JSON release per tag path, and the check URL setting is
 * pointed at each path in turn.
 */
package com.ralvevik.client.handler

import com.ralvevik.client.TestSupport
import com.ralvevik.client.dto.CheckUpdateResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @Test
    fun onlyANewerVersionThanThisBuildIsOffered() = runBlocking {
        val tags = listOf("v1.7.10", "1.8", "1.7.9", "v1.7.9.0", "1.7.8", "1.6.99")
        val base = TestSupport.httpServer(tags.associate { "/$it" to (200 to release(it)) })
        // 'missing' has no route, so the check fails and getOrNull yields null.
        val offered = (tags + "missing").map {
            MmkvManager.encodeSettings("pref_update_check_url", "$base/$it")
            UpdateChecker.checkForUpdate().getOrNull()?.latestVersion
        }
        assertEquals(listOf("1.7.10", "1.8", null, null, null, null, null), offered)
        MmkvManager.encodeSettings("pref_update_check_url", "$base/1.8")
        assertEquals(CheckUpdateResult("1.8", "https://example.org/1.8"), UpdateChecker.checkForUpdate().getOrNull())
    }

    /**
     * html_url drops the 'v', so the expected URL carries the same version the result reports.
     */
    private fun release(tag: String) = """{"tag_name":"$tag","html_url":"https://example.org/${tag.removePrefix("v")}"}"""
}
