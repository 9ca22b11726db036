/*
 * Defines the store that owns bundle files, manifests, crash history and launch bookkeeping.
 * updateBundle downloads and applies a bundle while reporting progress, and prepareLaunch picks
 * what to launch given pending crash recovery. markLaunchStarted, clearLaunchStarted and
 * markLaunchCompleted then record the outcome of that launch. The release-catalog methods all take
 * the same six-field selection identity; their defaults answer false.
 */
package com.dordaren

interface BundleStorageService {
  fun getBaseURL(): String

  /** Returns the fallback (built-in) bundle path, if any. */
  fun getFallbackBundleURL(): String?

  fun getCachedBundleURL(): String?

  fun getBundleId(): String

  /** Returns the manifest for the given bundle id, or null if it is unknown. */
  fun getManifestForBundle(bundleId: String): Map<String, Any?>?

  fun getManifest(): Map<String, Any?>

  fun getCrashHistory(): CrashedHistory

  fun clearCrashHistory(): Boolean

  /** Per-bundle variant of [getBaseURL]; null if [bundleId] is not recognised. */
  fun getBaseURLForBundle(bundleId: String): String?

  fun setBundleURL(localPath: String): Boolean

  /** Downloads and applies a bundle update, reporting progress via [progressCallback]. */
  suspend fun updateBundle(
    bundleId: String,
    manifestUrl: String,
    manifestFileHash: String,
    assets: Map<String, ChangedAssetDescriptor>,
    archiveUrl: String? = null,
    fileResolver: ArtifactFileResolver? = null,
    selection: PersistedSelection? = null,
    nativeCompatibilityKey: String? = null,
    progressCallback: (UpdateProgressPayload) -> Unit,
  ): UpdateBundleResult

  fun prepareLaunch(pendingRecovery: PendingCrashRecovery): LaunchSelection

  suspend fun resetChannel(): Boolean

  /** Resets the channel only if the given release selection is still current. */
  suspend fun resetChannelIfSelectionCurrent(
    catalogId: String,
    scopeKey: String,
    generation: Long,
    catalogHash: String,
    channel: String,
    selectionContextHash: String,
  ): Boolean = false

  /**
   * The default rejects every catalog, so an implementation without catalog support never accepts
   * one.
   */
  fun acceptReleaseCatalog(
    catalogId: String,
    scopeKey: String,
    generation: Long,
    catalogHash: String,
    channel: String,
    selectionContextHash: String,
  ): Boolean = false

  suspend fun commitReleaseSelection(selection: PersistedSelection?): Boolean = false

  fun isReleaseSelectionCurrent(
    catalogId: String,
    scopeKey: String,
    generation: Long,
    catalogHash: String,
    channel: String,
    selectionContextHash: String,
  ): Boolean = false

  /**
   * Defaults to an empty map when the implementation tracks no active update.
   */
  fun getActiveUpdateState(): Map<String, Any?> = emptyMap()

  fun notifyAppReady(): Map<String, Any?>

  /**
   * Takes a supplier rather than a value, so the recovery state is built only if the
   * implementation asks for it; the default does nothing.
   */
  fun settlePreviousLaunch(pendingRecovery: () -> PendingCrashRecovery) {}

  fun markLaunchStarted(launchedBundleId: String)

  fun peekLaunchBundleId(): String? = null

  fun getLastInstallReport(): String? = null

  fun getInstallProgress(): String? = null

  /**
   * Accepts null, unlike markLaunchStarted; the default is a no-op.
   */
  fun clearLaunchStarted(launchedBundleId: String?) {}

  fun markLaunchCompleted(currentBundleId: String)
}
