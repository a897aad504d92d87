package com.belsaria.network.nsd

/**
 * Priority of requests
 */
enum class PriorityLevel {
    /**
     * Declaration order sets ordinal and natural comparison, so reordering changes which level
     * ranks higher.
     */
    LOW,
    MEDIUM,
    HIGH
}
