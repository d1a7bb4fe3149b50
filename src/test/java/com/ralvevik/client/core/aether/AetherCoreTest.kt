/*
 * Checks that AetherCore.ofCommand turns a user command line into a list of long-option arguments,
 * or returns null as soon as any token is not a well-formed option.
 */
package com.ralvevik.client.core.aether

import org.junit.Assert.assertEquals
import org.junit.Test

class AetherCoreTest {
    @Test
    fun ofCommandParsesOptionsOrRefuses() {
        // Each key maps to its expected result. A separate value joins its option with '='. Quotes
        // keep spaces inside one value. A stray second value, a short option, a bare '--', an
        // unclosed quote or empty input gives null.
        val cases = mapOf(
            "--mtu 1280  --ech" to listOf("--mtu=1280", "--ech"),
            "--dns=\"1.1.1.1, 8.8.8.8\" --exit 'D E'" to listOf("--dns=1.1.1.1, 8.8.8.8", "--exit=D E"),
            "--a --b=" to listOf("--a", "--b="),
            "" to null,
            "mtu 1280" to null,
            "--mtu 1280 1400" to null,
            "--mtu 'x" to null,
            "-m 1" to null,
            "--" to null,
        )
        cases.forEach { (command, args) -> assertEquals(command, args, AetherCore.ofCommand(command)) }
    }
}
