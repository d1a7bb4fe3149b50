package com.ralvevik.client.enums

/**
 * Stream transport; [type] is the value stored in ProfileItem.network and listed in R.array.networks.
 */
enum class NetworkType(val type: String) {
    TCP("tcp"),
    KCP("kcp"),
    WS("ws"),
    HTTP_UPGRADE("httpupgrade"),
    XHTTP("xhttp"),
    H2("h2"),
    GRPC("grpc"),
}
