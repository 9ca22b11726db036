/*
 * Keeps the main instance's channel, fingerprintHash and publicKey from being contradicted by
 * later options. snapshot stores the values read from the context as createdWith. claim checks
 * each non-empty option against that snapshot, or, before a snapshot exists, against the values
 * DordaRenConfig already holds, and then remembers the option as claimed.
 * warnIfLegacyWriteOverrides logs when a later direct write changes a claimed value. snapshot,
 * claim and warnIfLegacyWriteOverrides all synchronize on the one shared instance.
 */
package com.dordaren

import android.content.Context
import android.util.Log

/**
 * Snapshot and compatibility guard for the main DordaRenConfig instance.
 */
internal class MainInstanceConfiguration private constructor() {
    /**
     * Receives the override warning; it is volatile, so a replacement sink is seen from any
     * thread.
     */
    @Volatile
    internal var logWarning: (String) -> Unit = { Log.w(TAG, it) }

    /**
     * Maps a field name to the value the options last asserted; entries are dropped once a direct
     * write touches that key, so each claim warns at most once.
     */
    private var claimed: Map<String, String> = emptyMap()

    var createdWith: MainImplValues? = null
        @Synchronized get
        private set

    @Synchronized
    fun snapshot(context: Context): MainImplValues = MainImplValues.read(context).also { createdWith = it }

    @Synchronized
    fun claim(options: DordaRenOptions) = claim(options, createdWith)

    @Synchronized
    fun claim(options: DordaRenOptions, createdWith: MainImplValues?) {
        val fields =
            listOf(
                Field("channel", options.channel.nonEmpty(), DordaRenConfig.channel.nonEmpty(), createdWith?.channel),
                Field(
                    "fingerprintHash",
                    options.fingerprintHash.nonEmpty(),
                    DordaRenConfig.fingerprintHash.nonEmpty(),
                    createdWith?.fingerprintHash,
                ),
                Field(
                    "publicKey",
                    options.publicKey.nonEmpty(),
                    DordaRenConfig.publicKey.nonEmpty(),
                    createdWith?.publicKey,
                ),
            )
        fields.forEach { field ->
            val requested = field.requested ?: return@forEach
            // Once created, the value in use must match exactly; before that, only a held value can conflict.
            val conflicts =
                if (createdWith != null) {
                    // A null in-use value also conflicts: if the instance was created with no
                    // channel, a request for "beta" throws.
                    field.inUse != requested
                } else {
                    field.held != null && field.held != requested
                }
            require(!conflicts) {
                "DordaRen instance \"main\" was already created with another ${field.name}"
            }
        }
        claimed = claimed + fields.mapNotNull { field -> field.requested?.let { field.name to it } }
        if (createdWith != null) return
        options.channel.nonEmpty()?.let { DordaRenConfig.recordedChannel = it }
        options.fingerprintHash.nonEmpty()?.let { DordaRenConfig.recordedFingerprintHash = it }
        options.publicKey.nonEmpty()?.let { DordaRenConfig.recordedPublicKey = it }
    }

    @Synchronized
    fun warnIfLegacyWriteOverrides(
        source: String,
        written: Map<String, String?>,
    ) {
        val names =
            written.mapNotNull { (key, value) ->
                val expected = claimed[key] ?: return@mapNotNull null
                // Empty written values count as none, so writing "" over a claimed "beta" warns as
                // channel "beta" with none.
                if (expected == value.nonEmpty()) return@mapNotNull null
                // The public key's value is kept out of the log message, and only its name is
                // reported.
                if (key == "publicKey") {
                    "publicKey"
                } else {
                    "$key \"$expected\" with ${value.nonEmpty()?.let { "\"$it\"" } ?: "none"}"
                }
            }
        claimed = claimed - written.keys
        if (names.isEmpty()) return

        logWarning(
            "$source replaced the ${names.joinToString()} " +
                "that DordaRenOptions of instance \"main\" set. It is deprecated: " +
                "pass channel, fingerprintHash, and publicKey only through DordaRenOptions.",
        )
    }

    private fun String?.nonEmpty(): String? = this?.takeIf { it.isNotEmpty() }

    private class Field(
        val name: String,
        val requested: String?,
        val held: String?,
        val inUse: String?,
    )

    companion object {
        private const val TAG = "DordaRenConfig"
        val shared = MainInstanceConfiguration()
    }
}
