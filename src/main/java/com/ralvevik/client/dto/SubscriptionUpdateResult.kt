package com.ralvevik.client.dto

/** Counts of one or more subscription updates; results of several updates add up with [plus]. */
data class SubscriptionUpdateResult(
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val configCount: Int = 0,
) {
    operator fun plus(other: SubscriptionUpdateResult) = SubscriptionUpdateResult(
        successCount + other.successCount,
        failureCount + other.failureCount,
        configCount + other.configCount,
    )
}
