/*
 * Holds everything a native update check sends. Its secondary constructor merges per-check options
 * over instance defaults: the check's base URL and timeout win when given, while channel and
 * compatibility key come only from the check, with no instance fallback.
 */
package com.dordaren

/**
 * Exact native-owned update-check request.
 */
class NativeCheckRequest(
    val baseURL: String,
    val updateStrategy: DordaRenUpdateStrategy,
    val requestHeaders: Map<String, String> = emptyMap(),
    val channel: String? = null,
    val requestTimeoutMillis: Long = 5_000L,
    val allowsOlderThanBuiltIn: Boolean = false,
    val nativeCompatibilityKey: String? = null,
) {
    constructor(
        instance: RuntimeClientOptions,
        check: DordaRenCheckOptions,
        allowsOlderThanBuiltIn: Boolean = false,
    ) : this(
        baseURL = check.baseURL ?: instance.baseURL,
        updateStrategy = check.updateStrategy,
        // Instance headers apply only to the instance's own base URL; check headers replace them case-insensitively.
        requestHeaders =
            LinkedHashMap(
                if ((check.baseURL ?: instance.baseURL) == instance.baseURL) instance.requestHeaders else emptyMap(),
            ).apply {
                // For example, instance headers {"Authorization": "a"} with check headers
                // {"authorization": "b"} yield only {"authorization": "b"}, and untouched instance
                // headers keep their insertion order.
                check.requestHeaders.forEach { (name, value) ->
                    keys.removeAll { it.equals(name, ignoreCase = true) }
                    put(name, value)
                }
            },
        channel = check.channel,
        requestTimeoutMillis = check.requestTimeoutMillis ?: instance.requestTimeoutMillis,
        allowsOlderThanBuiltIn = allowsOlderThanBuiltIn,
        nativeCompatibilityKey = check.nativeCompatibilityKey,
    )
}
