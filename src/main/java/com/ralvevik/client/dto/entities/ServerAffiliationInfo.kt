package com.ralvevik.client.dto.entities

/**
 * Test result kept beside a stored server: a positive delay in milliseconds, a negative value
 * when the last test failed, and 0 when it was never tested.
 */
data class ServerAffiliationInfo(var testDelayMillis: Long = 0L)
