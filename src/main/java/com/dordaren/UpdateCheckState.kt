/*
 * Declares what an update check needs from its host: identity values such as bundle, channel and
 * app version, a string release-catalog cache per partition, guard-based checks and commits of a
 * release selection, and bundle staging that reports progress as a Double.
 */
package com.dordaren

import org.json.JSONException

@Suppress("LongParameterList")
interface UpdateCheckState {
  val bundleId: String
  val minBundleId: String
  val channel: String
  val defaultChannel: String
  val isOffline: Boolean
  val appVersion: String
  val fingerprintHash: String
  val cohort: String
  val crashHistory: List<String>

  /** Names the runtime that performs the updater's network calls; network failures report it. */
  val updaterRuntime: String

  /**
   * Returns null unless overridden, so an implementer has no event sink by default.
   */
  fun eventSink(cohort: () -> String): UpdateEventSink? = null

  @Throws(JSONException::class)
  fun recordRecoveryRequest(request: NativeCheckRequest) {}

  val activeUpdateState: ActiveSelections

  fun getReleaseCatalogCache(partition: String): String?

  fun setReleaseCatalogCache(partition: String, payload: String): Boolean

  fun removeReleaseCatalogCache(partition: String): Boolean

  suspend fun resetChannelIfSelectionCurrent(guard: ReleaseSelectionGuard): Boolean

  fun isReleaseSelectionCurrent(guard: ReleaseSelectionGuard): Boolean

  fun acceptReleaseCatalog(guard: ReleaseSelectionGuard): Boolean

  suspend fun commitReleaseSelection(selection: PersistedSelection): Boolean

  suspend fun updateBundle(
    request: StageBundleRequest,
    onProgress: (Double) -> Unit,
  ): UpdateBundleResult
}
