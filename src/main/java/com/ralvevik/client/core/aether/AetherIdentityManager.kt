package com.ralvevik.client.core.aether

import aether.AetherEngine
import android.content.Context
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.AetherProtocol
import com.ralvevik.client.handler.MmkvManager
import com.ralvevik.client.util.JsonUtil
import java.util.Base64

/** One device identity per [AetherProtocol], kept as JSON in the settings. */
object AetherIdentityManager {
    private fun key(protocol: AetherProtocol) = "aether_identity_${protocol.value}"

    fun status(context: Context, protocol: AetherProtocol): AetherIdentityStatus =
        AetherIdentityStatus(
            MmkvManager.decodeSettingsString(key(protocol))
                ?.let { JsonUtil.fromJsonSafe(it, AetherIdentityStatus.Identity::class.java) }
        )

    /** Replaces the identity of [item]'s protocol with a newly registered key, reporting each step. */
    fun renew(context: Context, item: ProfileItem, onLine: (String) -> Unit) {
        val protocol = AetherProtocol.fromString(item.aetherProtocol)
        onLine("Generating a key pair for ${protocol.value}")
        val keyPair = AetherEngine.newKeyPair()
        // X25519 keys are encoded with a fixed header; the raw key is the last 32 bytes.
        val publicKey = keyPair.public.encoded.takeLast(32).toByteArray()
        val privateKey = keyPair.private.encoded.takeLast(32).toByteArray()
        onLine("Registering public key ${Base64.getEncoder().encodeToString(publicKey)}")
        val registration = AetherEngine.register(publicKey)
        val identity = AetherIdentityStatus.Identity(
            registration.deviceId, registration.ipv4, registration.ipv6, Base64.getEncoder().encodeToString(privateKey)
        )
        MmkvManager.encodeSettings(key(protocol), JsonUtil.toJson(identity))
        onLine("Device ${identity.deviceId}")
        onLine("Addresses ${identity.ipv4}, ${identity.ipv6}")
    }

    /** Forgets the identity of [protocol], or of every protocol when it is null. */
    fun reset(context: Context, protocol: AetherProtocol? = null) {
        (protocol?.let { listOf(it) } ?: AetherProtocol.entries).forEach { MmkvManager.encodeSettings(key(it), null) }
    }
}
