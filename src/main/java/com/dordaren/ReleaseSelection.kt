/*
 * Holds how a release is chosen from an accepted catalog and recorded. ReleaseSelector picks the
 * newest release the device may take (by cohort and rollout, not below the minimum bundle, not in
 * the crash history, matching the native compatibility key), else the newest such rollback, else
 * the built-in bundle; it also authorizes the move from the active selection. PersistedSelection
 * is the receipt a commit stores, and ReleaseSelectionGuard the six-field identity that the host
 * compares with the catalog it accepted.
 */
package com.dordaren

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

enum class ReleaseStrategy { APP_VERSION, FINGERPRINT }

enum class SelectionKind { RELEASE, BUILTIN }

enum class DesiredReleaseStatus { UPDATE, ROLLBACK }

enum class ReleaseTransitionReason(val authorized: Boolean) {
  AUTHORIZED(true),
  /** The target is the built-in bundle only because the target scope offers nothing. */
  EMPTY_TARGET_SCOPE(false),
  /** The active selection came from another catalog or scope, and no channel switch was asked for. */
  UNSOLICITED_SCOPE(false),
  /** The catalog is an older generation than the one the active selection came from. */
  STALE_GENERATION(false),
}

sealed class RunningReleaseId {
  /** The release id of the running bundle as recorded, null when none was. */
  class Explicit(val releaseId: String?) : RunningReleaseId()
}

class ReleaseSelectionContextInput(
  val currentBundleId: String,
  val currentReleaseId: String?,
  val cohort: String,
  val minBundleId: String,
  val strategy: ReleaseStrategy,
  val resolvedFingerprintHash: String,
  val crashHistory: List<String>,
)

class ReleaseSelectionInput(
  val builtInBundleId: String,
  val currentBundleId: String,
  val currentReleaseId: String?,
  val activeReleaseId: RunningReleaseId,
  val minBundleId: String,
  val cohort: String,
  val crashHistory: List<String>,
  val nativeCompatibilityKey: String?,
)

/** The selector's answer; [release] is null for the built-in bundle. */
class DesiredRelease(
  val kind: SelectionKind,
  val releaseId: String?,
  val bundleId: String,
  val release: CatalogRelease?,
  val shouldForceUpdate: Boolean,
  val status: DesiredReleaseStatus,
)

class PersistedSelection(
  val kind: String,
  val releaseId: String?,
  val bundleId: String,
  val catalogId: String?,
  val scopeKey: String?,
  val generation: Long?,
  val catalogHash: String?,
  val channel: String,
  val selectionContextHash: String?,
  val label: String?,
) {
  /** The same bundle and release, chosen the same way from the same catalog scope and channel. */
  fun sameSelection(other: PersistedSelection?): Boolean =
    other != null &&
      kind == other.kind &&
      releaseId == other.releaseId &&
      bundleId == other.bundleId &&
      catalogId == other.catalogId &&
      scopeKey == other.scopeKey &&
      channel == other.channel
}

data class ReleaseSelectionGuard(
  val catalogId: String,
  val scopeKey: String,
  val generation: Long,
  val catalogHash: String,
  val channel: String,
  val selectionContextHash: String,
)

class ActiveSelections(
  val activeSelection: PersistedSelection?,
  val stableSelection: PersistedSelection?,
)

object ReleaseSelector {
  private val CUSTOM_COHORT = Regex("""(?=.*[a-z])[a-z0-9][a-z0-9_-]{0,63}""")

  /** A SHA-256 hex digest of every input, in order. */
  fun createSelectionContextHash(input: ReleaseSelectionContextInput): String {
    val values =
      JSONArray()
        .put(input.currentBundleId)
        .put(input.currentReleaseId ?: JSONObject.NULL)
        .put(input.cohort)
        .put(input.minBundleId)
        .put(input.strategy.name)
        .put(input.resolvedFingerprintHash)
        .put(JSONArray(input.crashHistory))
    val digest = MessageDigest.getInstance("SHA-256").digest(values.toString().toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
  }

  /**
   * Bundle ids are time-ordered (UUIDv7), so the greatest eligible one is the newest; among
   * releases of that bundle the running release is kept. The built-in bundle is no exception to
   * the crash history: when it crashed too, nothing applies and the answer is null.
   */
  fun selectDesiredRelease(catalog: ReleaseCatalog, input: ReleaseSelectionInput): DesiredRelease? {
    fun pick(releases: List<CatalogRelease>): CatalogRelease? {
      val eligible =
        releases.filter {
          it.bundleId.lowercase() >= input.minBundleId.lowercase() &&
            it.bundleId !in input.crashHistory &&
            (it.nativeCompatibilityKey == null || it.nativeCompatibilityKey == input.nativeCompatibilityKey) &&
            inCohort(it, input.cohort)
        }
      val newest = eligible.maxOfOrNull { it.bundleId.lowercase() } ?: return null
      val candidates = eligible.filter { it.bundleId.lowercase() == newest }
      val running = (input.activeReleaseId as RunningReleaseId.Explicit).releaseId
      return candidates.firstOrNull { it.releaseId == running } ?: candidates.first()
    }
    pick(catalog.releases)?.let { return desired(it, DesiredReleaseStatus.UPDATE) }
    pick(catalog.rollbackReleases)?.let { return desired(it, DesiredReleaseStatus.ROLLBACK) }
    if (input.builtInBundleId in input.crashHistory) return null
    return DesiredRelease(SelectionKind.BUILTIN, null, input.builtInBundleId, null, false, DesiredReleaseStatus.ROLLBACK)
  }

  private fun desired(release: CatalogRelease, status: DesiredReleaseStatus) =
    DesiredRelease(SelectionKind.RELEASE, release.releaseId, release.bundleId, release, release.shouldForceUpdate, status)

  /** Targeted cohorts always take a release; numeric cohorts 1-1000 take it up to its rollout count. */
  private fun inCohort(release: CatalogRelease, cohort: String): Boolean {
    if (cohort in release.targetCohorts || release.rolloutCohortCount >= 1000) return true
    val number = cohort.toIntOrNull() ?: return false
    return number in 1..release.rolloutCohortCount
  }

  fun authorizeReleaseTransition(
    activeSelection: PersistedSelection?,
    transition: PersistedSelection,
    explicitChannelSwitch: Boolean,
  ): ReleaseTransitionReason {
    val fromCatalog = activeSelection?.catalogId != null
    if (transition.kind == SelectionKind.BUILTIN.name && (explicitChannelSwitch || !fromCatalog)) {
      return ReleaseTransitionReason.EMPTY_TARGET_SCOPE
    }
    if (explicitChannelSwitch || !fromCatalog) return ReleaseTransitionReason.AUTHORIZED
    if (activeSelection!!.catalogId != transition.catalogId || activeSelection.scopeKey != transition.scopeKey) {
      return ReleaseTransitionReason.UNSOLICITED_SCOPE
    }
    val activeGeneration = activeSelection.generation ?: return ReleaseTransitionReason.AUTHORIZED
    if ((transition.generation ?: 0) < activeGeneration) return ReleaseTransitionReason.STALE_GENERATION
    return ReleaseTransitionReason.AUTHORIZED
  }

  /** Trims, and drops leading zeros from an all-digit cohort ("042" is "42"). */
  fun normalizeCohortValue(cohort: String): String {
    val trimmed = cohort.trim()
    if (trimmed.isEmpty() || !trimmed.all { it in '0'..'9' }) return trimmed
    return trimmed.trimStart('0').ifEmpty { "0" }
  }

  /** A lowercase slug of up to 64 characters with at least one letter, so numbers stay numeric cohorts. */
  fun isCustomCohort(cohort: String): Boolean = CUSTOM_COHORT.matches(cohort)
}
