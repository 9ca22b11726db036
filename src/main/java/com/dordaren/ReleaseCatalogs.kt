/*
 * Holds the release catalog model and its parser. A catalog is scoped to a platform and channel,
 * and to either the canonical app version (chosen by URL only) or the fingerprint hash; its
 * scopeKey must name that scope. ReleaseCatalogs.parse reads a catalog strictly against the
 * expected scope and answers null, never an exception, for anything invalid or foreign. Artifact
 * descriptors that resolveArtifact returns are here too.
 */
package com.dordaren

import org.json.JSONArray
import org.json.JSONObject

sealed class ReleaseCatalogScope {
  /** The scopeKey a catalog of this scope carries. */
  abstract val key: String

  data class AppVersion(val platform: String, val channelKey: String) : ReleaseCatalogScope() {
    override val key get() = "app-version:$platform:$channelKey"
  }

  data class Fingerprint(val platform: String, val channelKey: String, val fingerprintHash: String) :
    ReleaseCatalogScope() {
    override val key get() = "fingerprint:$platform:$channelKey:$fingerprintHash"
  }
}

/** One release a catalog offers; a device takes it by cohort and rollout (see ReleaseSelector). */
class CatalogRelease(
  val releaseId: String,
  val bundleId: String,
  val shouldForceUpdate: Boolean,
  val message: String?,
  val label: String?,
  val rolloutCohortCount: Int,
  val targetCohorts: List<String>,
  val nativeCompatibilityKey: String?,
)

class ReleaseCatalog(
  val catalogId: String,
  val scopeKey: String,
  val generation: Long,
  val catalogHash: String,
  val releases: List<CatalogRelease>,
  val rollbackReleases: List<CatalogRelease>,
)

object ReleaseCatalogs {
  private val APP_VERSION = Regex("""[0-9]+(\.[0-9]+){0,2}""")

  /** Channel names go into scope keys and URL paths, so they are URI-encoded. */
  fun encodeChannelKey(channel: String): String = encodeURIComponent(channel)

  /** "1.02" gives "1.2.0"; anything but one to three dot-separated numbers gives null. */
  fun canonicalizeAppVersion(version: String): String? {
    val trimmed = version.trim()
    if (!APP_VERSION.matches(trimmed)) return null
    val parts = trimmed.split('.').map { it.toBigInteger().toString() }
    return (parts + List(3 - parts.size) { "0" }).joinToString(".")
  }

  fun hasExpectedScope(scopeKey: String, scope: ReleaseCatalogScope): Boolean = scopeKey == scope.key

  fun utf8ByteLength(value: String): Int = value.toByteArray(Charsets.UTF_8).size

  fun parse(json: String, expectedScope: ReleaseCatalogScope): ReleaseCatalog? =
    runCatching {
      val root = StrictJson.parse(json) as JSONObject
      val scopeKey = root.requiredString("scopeKey")
      if (!hasExpectedScope(scopeKey, expectedScope)) return null
      val generation = root.get("generation") as Long
      require(generation >= 0)
      ReleaseCatalog(
        catalogId = root.requiredString("catalogId"),
        scopeKey = scopeKey,
        generation = generation,
        catalogHash = root.requiredString("catalogHash"),
        releases = parseReleases(root.get("releases") as JSONArray),
        rollbackReleases = parseReleases(root.get("rollbackReleases") as JSONArray),
      )
    }.getOrNull()

  private fun parseReleases(array: JSONArray): List<CatalogRelease> =
    (0 until array.length()).map { index ->
      val release = array.get(index) as JSONObject
      val rollout = (release.optional("rolloutCohortCount") ?: 1000L) as Long
      require(rollout in 0..1000)
      val cohorts = (release.optional("targetCohorts") ?: JSONArray()) as JSONArray
      CatalogRelease(
        releaseId = release.requiredString("releaseId"),
        bundleId = release.requiredString("bundleId"),
        shouldForceUpdate = (release.optional("shouldForceUpdate") ?: false) as Boolean,
        message = release.optional("message") as String?,
        label = release.optional("label") as String?,
        rolloutCohortCount = rollout.toInt(),
        targetCohorts = (0 until cohorts.length()).map { cohorts.get(it) as String },
        nativeCompatibilityKey = release.optional("nativeCompatibilityKey") as String?,
      )
    }

  private fun JSONObject.requiredString(name: String): String = (get(name) as String).also { require(it.isNotEmpty()) }

  /** A missing name and JSON null both read as null. */
  private fun JSONObject.optional(name: String): Any? = opt(name)?.takeIf { it != JSONObject.NULL }
}

class ResolvedArtifact(
  val manifestUrl: String,
  val manifestFileHash: String,
  val archiveUrl: String?,
  val changedAssets: Map<String, ChangedAssetDescriptor>,
  /** Set for protocol 2 only: the URL below which the bundle's files are fetched. */
  val filesBaseUrl: String? = null,
)

class ChangedAssetDescriptor(
  val fileUrl: String?,
  val fileHash: String,
  val compression: String? = null,
  val patch: BsdiffPatchDescriptor?,
)

class BsdiffPatchDescriptor(
  val algorithm: String,
  val baseBundleId: String,
  val baseFileHash: String,
  val patchFileHash: String,
  val patchUrl: String,
  val byteSize: Long?,
)
