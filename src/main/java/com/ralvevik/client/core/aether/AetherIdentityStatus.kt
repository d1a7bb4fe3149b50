package com.ralvevik.client.core.aether

/** The stored identity of one Aether protocol; [primary] is null until a key is registered. */
class AetherIdentityStatus(val primary: Identity?) {
    /** A registered device: its id, the tunnel addresses assigned to it and its private key (base64). */
    class Identity(val deviceId: String, val ipv4: String, val ipv6: String, val privateKey: String)
}
