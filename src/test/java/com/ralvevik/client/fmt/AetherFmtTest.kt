/*
 * Exercises AetherFmt.normalize, which both validates an Aether profile and rewrites its fields in
 * place, returning the first Problem it finds or null. Each case starts from a valid baseline
 * (loopback peer on port 2408) and applies one edit, so a failing case points at the fields that
 * edit touched. The second test checks that the same call also trims and canonicalises what the
 * editor stores.
 */
package com.ralvevik.client.fmt

import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.EConfigType
import com.ralvevik.client.fmt.AetherFmt.Problem
import org.junit.Assert.assertEquals
import org.junit.Test

class AetherFmtTest {
    /**
     * The baseline is built first and the case's edit is applied last, so edits override the
     * defaults.
     */
    private fun profile(edit: ProfileItem.() -> Unit) =
        ProfileItem.create(EConfigType.AETHER).apply { server = "127.0.0.1"; serverPort = "2408" }.apply(edit)

    @Test
    fun normalizeNamesTheFirstProblem() {
        // Where one edit trips two rules, the expected Problem shows which check runs first.
        // Psiphon 'reverse' without masque reports PSIPHON_NEEDS_MASQUE even though 'Germany'
        // alone gives INVALID_EXIT_LOC. Hop and bridge fields only count when protocol or Tor mode
        // uses them: a bad outer hop passes under the default protocol, while 'Own' bridges with
        // Tor chained and no bridge lines fail. SHARED_HOP compares hops ignoring case and
        // surrounding spaces.
        val cases = listOf<Pair<Problem?, ProfileItem.() -> Unit>>(
            null to {},
            null to { aetherProtocol = "masque"; aetherTor = "chain"; aetherPsiphon = "reverse" },
            null to { aetherProtocol = "masque"; aetherTor = "reverse"; aetherPsiphon = "chain" },
            null to { aetherTorBridges = "own"; aetherWiwOuter = "bad" },
            Problem.PSIPHON_NEEDS_MASQUE to { aetherPsiphon = "reverse"; aetherExitLoc = "Germany" },
            Problem.TOR_NEEDS_MASQUE to { aetherProtocol = "wiw"; aetherTor = "reverse" },
            Problem.TOR_PSIPHON_CONFLICT to { aetherTor = "chain"; aetherPsiphon = "chain" },
            Problem.TOR_PSIPHON_CONFLICT to { aetherProtocol = "masque"; aetherTor = "reverse"; aetherPsiphon = "reverse" },
            Problem.TOR_BRIDGES_MISSING to { aetherTor = "chain"; aetherTorBridges = "Own" },
            Problem.INVALID_EXIT_LOC to { aetherExitLoc = "Germany" },
            Problem.INVALID_DNS to { aetherDns = "1.1.1.1, dns.google" },
            Problem.INVALID_PEER to { server = "bad host" },
            Problem.INVALID_PEER to { serverPort = "70000" },
            Problem.INVALID_PEER to { server = "1.2.3.999" },
            Problem.INVALID_HOP to { aetherProtocol = "wiw"; aetherWiwOuter = "1.2.3.4" },
            Problem.SHARED_HOP to { aetherProtocol = "masque-wiw"; aetherWiwOuter = "Edge.example:80"; aetherWiwInner = "edge.example:80 " },
            Problem.INVALID_LISTEN_PORT to { aetherListenPort = "0" },
            Problem.INVALID_LISTEN_PORT to { aetherListenPort = "port" },
        )
        // The index goes into the message because the same Problem repeats across cases.
        cases.forEachIndexed { i, (problem, edit) -> assertEquals("case $i", problem, AetherFmt.normalize(profile(edit))) }
    }

    @Test
    fun normalizeTidiesTheFieldsTheEditorSaves() {
        // Every field has stray case or spaces. The expectations below show that normalize trims
        // values, lowercases modes, uppercases the exit location, and joins DNS entries split by
        // spaces or newlines with commas. Blank values and 'off' become null.
        val item = profile {
            aetherProtocol = " MASQUE-WIW "; aetherPsiphon = "off"; aetherTor = "Reverse"; aetherTorBridges = " Own "
            aetherTorBridgeLines = "obfs4 1.2.3.4:443"; aetherExitLoc = " de "; aetherDns = "1.1.1.1  8.8.8.8\n::1"
            aetherWiwOuter = " A.example:1 "; aetherWiwInner = " "; aetherListenPort = " 40000 "; server = " 127.0.0.1 "
        }
        assertEquals(null, AetherFmt.normalize(item))
        // The expected values follow the order of the fields listed below.
        assertEquals(
            listOf("masque-wiw", null, "reverse", "own", "DE", "1.1.1.1,8.8.8.8,::1", "a.example:1", null, "40000", "127.0.0.1"),
            with(item) {
                listOf(aetherProtocol, aetherPsiphon, aetherTor, aetherTorBridges, aetherExitLoc, aetherDns,
                    aetherWiwOuter, aetherWiwInner, aetherListenPort, server)
            },
        )
    }
}
