/*
 * Holds what a check is asked with and what it hands back: the instance and per-check options
 * that NativeCheckRequest merges, the update strategy, the DordaRenUpdate descriptor whose
 * updateBundle callback stages or commits its target, the staging request and result that the
 * host's UpdateCheckState works with, and the fan-out that reports staging progress to every
 * caller waiting on one job.
 */
package com.dordaren

import java.util.concurrent.CopyOnWriteArrayList

/** [value] is the name that events report; [releaseStrategy] picks the catalog scope. */
enum class DordaRenUpdateStrategy(val value: String, val releaseStrategy: ReleaseStrategy) {
  APP_VERSION("appVersion", ReleaseStrategy.APP_VERSION),
  FINGERPRINT("fingerprint", ReleaseStrategy.FINGERPRINT),
}

/** The options a DordaRen instance was created with. */
class RuntimeClientOptions(
  val baseURL: String,
  val requestHeaders: Map<String, String> = emptyMap(),
  val requestTimeoutMillis: Long = 5_000L,
)

/** The options of one check; null values fall back to the instance's (see NativeCheckRequest). */
class DordaRenCheckOptions(
  val updateStrategy: DordaRenUpdateStrategy,
  val baseURL: String? = null,
  val requestHeaders: Map<String, String> = emptyMap(),
  val channel: String? = null,
  val requestTimeoutMillis: Long? = null,
  val nativeCompatibilityKey: String? = null,
)

enum class DordaRenUpdateStatus { UPDATE, ROLLBACK }

/** An available update. Calling [updateBundle] stages or commits it and answers whether it was committed. */
class DordaRenUpdate(
  val id: String,
  val bundleVersion: String?,
  val status: DordaRenUpdateStatus,
  val shouldForceUpdate: Boolean,
  val message: String?,
  val rolloutCohortCount: Int,
  val targetCohorts: List<String>,
  val releaseLabel: String? = null,
  val transitionKind: String,
  val isFingerprintTransition: Boolean,
  val targetKey: String,
  val updateBundle: suspend (onProgress: ((Double) -> Unit)?) -> Boolean,
)

/** What state.updateBundle stages; [onFileResponse] is set when files are fetched below [filesBaseUrl]. */
class StageBundleRequest(
  val bundleId: String,
  val channel: String,
  val manifestUrl: String,
  val manifestFileHash: String,
  val changedAssets: Map<String, ChangedAssetDescriptor>,
  val archiveUrl: String?,
  val selection: PersistedSelection,
  val filesBaseUrl: String?,
  val requestHeaders: Map<String, String>,
  val requestTimeoutMillis: Long,
  val onFileResponse: ((status: Int, body: String?) -> Unit)?,
  val nativeCompatibilityKey: String?,
)

/** How a staged bundle arrived; [value] is what the onBundleDownloaded event reports. */
enum class BundleDelivery(val value: String) {
  ARCHIVE("archive"),
  FILES("files"),
  PATCH("patch"),
}

/** [patchFallback] is true when a patch could not be applied and the full file was fetched instead. */
class UpdateBundleResult(val delivery: BundleDelivery, val patchFallback: Boolean)

/** Subscribers come and go on callers' threads while the staging job reports on its own. */
class ProgressFanout {
  private val listeners = CopyOnWriteArrayList<(Double) -> Unit>()

  fun add(listener: (Double) -> Unit) {
    listeners.add(listener)
  }

  fun remove(listener: (Double) -> Unit) {
    listeners.remove(listener)
  }

  fun report(progress: Double) {
    listeners.forEach { it(progress) }
  }
}
