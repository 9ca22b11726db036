/*
 * Fetches a release catalog over HTTP with ETag revalidation and a persisted cache, and resolves
 * update artifacts through a v2 endpoint that falls back to v1. fetchReleaseCatalog builds a cache
 * partition key from the base URL, the catalog URL and the effective headers. It reads and
 * validates any cached entry from `state`, sends its ETag as If-None-Match, and then either reuses
 * the cached catalog on 304 or parses a fresh body and stores or evicts the entry. resolveArtifact
 * calls the v2 route and uses v1 only on 404. Both parsers check the JSON envelope strictly and
 * require absolute HTTP(S) URLs with a host. Failures surface as UpdateHttpException or
 * InvalidUpdateResponseException.
 */
package com.dordaren

import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ReleaseCatalogClient(
  private val state: UpdateCheckState,
  private val transport: UpdateCheckTransport,
) {
  companion object {
    private const val CACHE_FORMAT_VERSION = "1"
    /**
     * Both byte limits are measured in UTF-8 bytes via ReleaseCatalogs.utf8ByteLength, not in
     * Kotlin string length.
     */
    private const val MAX_CACHE_ENTRY_BYTES = 529_411
    private const val MAX_ETAG_BYTES = 1_024
    /**
     * This is 2^53 − 1, the largest integer a double holds exactly; readSafeInteger rejects
     * byteSize values above it.
     */
    private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L
    /**
     * Versions are compared as doubles, so a JSON 1 or 1.0 both match.
     */
    private const val ARTIFACT_PROTOCOL_VERSION = 1.0
    private const val ARTIFACT_FILES_PROTOCOL_VERSION = 2.0
    /**
     * This checks only the scheme prefix; DOT_MATCHES_ALL lets the match run across line breaks,
     * and requireArtifactUrl relies on java.net.URL for the rest.
     */
    private val HTTP_URL = Regex("""^https?://.*""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
  }

  private class CachedCatalog(val catalog: ReleaseCatalog, val etag: String)

  suspend fun fetchReleaseCatalog(
    baseURL: String,
    url: String,
    expectedScope: ReleaseCatalogScope,
    requestHeaders: Map<String, String>,
    requestTimeoutMillis: Long,
  ): ReleaseCatalog? {
    val partition = cachePartition(baseURL, url, requestHeaders)
    val cached = readValidatedCache(partition, expectedScope)
    val response = fetchCatalogResponse(url, requestHeaders, requestTimeoutMillis, cached?.etag)

    /**
     * A 304 carries no body, so it can only be answered from the cache.
     */
    if (response.status == 304) {
      // Without a cached entry no If-None-Match was sent, so the request is repeated
      // unconditionally and its answer goes through the normal success path.
      if (cached == null) {
        val retry = fetchCatalogResponse(url, requestHeaders, requestTimeoutMillis, etag = null)
        return consumeSuccessfulResponse(retry, expectedScope, partition)
      }
      return cached.catalog
    }

    return consumeSuccessfulResponse(response, expectedScope, partition)
  }

  suspend fun resolveArtifact(
    baseURL: String,
    currentBundleId: String,
    targetBundleId: String,
    requestHeaders: Map<String, String>,
    requestTimeoutMillis: Long,
  ): ResolvedArtifact {
    val headers = effectiveHeaders(requestHeaders).toMutableMap()
    if (!headers.containsKey("accept")) {
      headers["accept"] = "application/json"
    }
    // Each bundle id is encoded on its own, so a '/' inside an id cannot add path segments to the
    // "<target>/from/<current>" route.
    val encodedTarget = encodeURIComponent(targetBundleId)
    val encodedCurrent = encodeURIComponent(currentBundleId)
    val encodedRoute = "$encodedTarget/from/$encodedCurrent"

    val response = transport.get(
      UpdateCheckRequest(
        url = "$baseURL/artifacts/v2/$encodedRoute",
        headers = headers,
        timeoutMillis = requestTimeoutMillis,
        phase = "artifact",
      ),
    )
    // Only 404 triggers the v1 fallback, which reuses the same encoded route and headers; any
    // other non-200 status throws here.
    if (response.status == 404) {
      return resolveArtifactV1(baseURL, encodedRoute, headers, requestTimeoutMillis)
    }
    if (response.status != 200) throw UpdateHttpException(response.status, response.statusText)
    val body = response.body ?: throw InvalidUpdateResponseException("Received an empty artifact response")
    // The files base URL is keyed by the target bundle alone, without the "from" segment.
    return parseArtifactV2(body, "$baseURL/artifacts/v2/$encodedTarget/files")
  }

  private suspend fun resolveArtifactV1(
    baseURL: String,
    route: String,
    headers: Map<String, String>,
    requestTimeoutMillis: Long,
  ): ResolvedArtifact {
    val response = transport.get(
      UpdateCheckRequest(
        url = "$baseURL/artifacts/v1/$route",
        headers = headers,
        timeoutMillis = requestTimeoutMillis,
        phase = "artifact",
      ),
    )
    if (response.status != 200) throw UpdateHttpException(response.status, response.statusText)
    val body = response.body ?: throw InvalidUpdateResponseException("Received an empty artifact response")
    return parseArtifact(body)
  }

  private fun parseArtifactV2(body: String, filesBaseURL: String): ResolvedArtifact {
    val envelope = StrictJson.parse(body) as? JSONObject ?: throw InvalidUpdateResponseException("Received an invalid artifact response")
    val version = envelope.opt("artifactProtocolVersion")
    val manifestUrl = envelope.opt("manifestUrl") as? String
    val manifestFileHash = envelope.opt("manifestFileHash") as? String
    val archiveUrl = envelope.opt("archiveUrl")
    val rawPatch = envelope.opt("patch")
    val patchBundle = rawPatch as? JSONObject
    // Protocol 2 requires version exactly 2 and non-empty manifestUrl and manifestFileHash.
    // archiveUrl must be absent or a string. A present patch must be an object with non-empty
    // assetPath and patchUrl.
    if (version !is Number || version.toDouble() != ARTIFACT_FILES_PROTOCOL_VERSION ||
      manifestUrl.isNullOrEmpty() || manifestFileHash.isNullOrEmpty() ||
      archiveUrl != null && archiveUrl !is String ||
      rawPatch != null && ((patchBundle?.opt("assetPath") as? String).isNullOrEmpty() || (patchBundle?.opt("patchUrl") as? String).isNullOrEmpty())
    ) {
      throw InvalidUpdateResponseException("Server does not support artifact protocol 2.")
    }

    requireArtifactUrl(manifestUrl)
    // An empty archiveUrl string is treated the same as no archive.
    val archive = (archiveUrl as? String).orEmpty().takeIf(String::isNotEmpty)
    archive?.let(::requireArtifactUrl)
    val assets = linkedMapOf<String, ChangedAssetDescriptor>()
    if (patchBundle != null) {
      // A v2 asset carries no file URL and an empty file hash, only the patch; it is added only
      // when parsePatch returns a descriptor.
      parsePatch(patchBundle)?.let { assets[patchBundle.getString("assetPath")] = ChangedAssetDescriptor(null, "", patch = it) }
    }
    return ResolvedArtifact(
      manifestUrl = manifestUrl,
      manifestFileHash = manifestFileHash,
      archiveUrl = archive,
      changedAssets = assets,
      filesBaseUrl = filesBaseURL,
    )
  }

  /**
   * Headers are sorted by key, so the same set in any order yields one partition; for example
   * b=2,a=1 becomes [["a","1"],["b","2"]]. JSON encoding keeps values containing separators from
   * colliding.
   */
  private fun cachePartition(baseURL: String, url: String, requestHeaders: Map<String, String>): String {
    val headers = JSONArray()
    effectiveHeaders(requestHeaders).entries.sortedBy { it.key }.forEach { (key, value) ->
      headers.put(JSONArray().put(key).put(value))
    }
    return "native:${JSONObject().put("baseURL", baseURL).put("url", url).put("headers", headers)}"
  }

  private suspend fun fetchCatalogResponse(
    url: String,
    requestHeaders: Map<String, String>,
    requestTimeoutMillis: Long,
    etag: String?,
  ): UpdateCheckResponse {
    // The caller's accept and if-none-match are dropped so the conditional header only ever
    // reflects the validated cached ETag.
    val headers = effectiveHeaders(requestHeaders)
      .filterKeys { it != "accept" && it != "if-none-match" }
      .toMutableMap()
    headers["accept"] = "application/json"
    etag?.let { headers["if-none-match"] = it }
    return transport.get(
      UpdateCheckRequest(
        url = url,
        headers = headers,
        timeoutMillis = requestTimeoutMillis,
      ),
    )
  }

  /**
   * Returns null when nothing is stored; an entry that fails validation is also removed so it is
   * not parsed again.
   */
  private fun readValidatedCache(partition: String, expectedScope: ReleaseCatalogScope): CachedCatalog? {
    val serialized = state.getReleaseCatalogCache(partition) ?: return null
    return parseCache(serialized, expectedScope) ?: run {
      state.removeReleaseCatalogCache(partition)
      null
    }
  }

  // Cache entries are stored as "<format version>\n<etag>\n<catalog json>".
  private fun parseCache(value: String, expectedScope: ReleaseCatalogScope): CachedCatalog? {
    // For "1\nabc\n{…}", firstLine is 1 and secondLine is 5, giving the ETag "abc" and JSON from
    // index 6.
    val firstLine = value.indexOf('\n')
    val secondLine = value.indexOf('\n', firstLine + 1)
    if (firstLine == -1 || secondLine == -1 || value.substring(0, firstLine) != CACHE_FORMAT_VERSION) return null

    val etag = value.substring(firstLine + 1, secondLine)
    if (!isValidETag(etag)) return null
    val json = value.substring(secondLine + 1)
    // Parsing against expectedScope makes a cached catalog for a different scope count as invalid,
    // which gets it evicted.
    val catalog = ReleaseCatalogs.parse(json, expectedScope) ?: return null
    return CachedCatalog(catalog, etag)
  }

  private fun consumeSuccessfulResponse(
    response: UpdateCheckResponse,
    expectedScope: ReleaseCatalogScope,
    partition: String,
  ): ReleaseCatalog? {
    // Only a 404 whose x-hot-updater-catalog header equals "none" after trimming and lowercasing
    // means no catalog; any other 404 throws below.
    if (
      response.status == 404 &&
      response.header("x-hot-updater-catalog")?.trimJsWhitespace()?.lowercase() == "none"
    ) {
      return null
    }
    if (response.status != 200) throw UpdateHttpException(response.status, response.statusText)

    val body = response.body
    val catalog = body?.let { ReleaseCatalogs.parse(it, expectedScope) }
    // An unparseable body also evicts the cache, so an old entry is not revalidated against a
    // server that now sends bad data.
    if (body == null || catalog == null) {
      state.removeReleaseCatalogCache(partition)
      throw InvalidUpdateResponseException("Received an invalid Release catalog")
    }

    // The body is cached only with a usable ETag and within the size limit; otherwise the old
    // entry is removed so its stale ETag is not sent again.
    val etag = response.header("etag")
    if (isValidETag(etag)) {
      val serialized = "$CACHE_FORMAT_VERSION\n$etag\n$body"
      if (ReleaseCatalogs.utf8ByteLength(serialized) <= MAX_CACHE_ENTRY_BYTES) {
        state.setReleaseCatalogCache(partition, serialized)
      } else {
        state.removeReleaseCatalogCache(partition)
      }
    } else {
      state.removeReleaseCatalogCache(partition)
    }
    return catalog
  }

  private fun isValidETag(value: String?): Boolean {
    if (value == null || value.isEmpty()) return false
    // CR and LF are refused because the cache entry uses newlines to separate the version, ETag
    // and JSON.
    if (value.any { it == '\r' || it == '\n' }) return false
    return ReleaseCatalogs.utf8ByteLength(value) <= MAX_ETAG_BYTES
  }

  private fun parseArtifact(body: String): ResolvedArtifact {
    val envelope = StrictJson.parse(body) as? JSONObject
      ?: throw InvalidUpdateResponseException("Received an invalid artifact response")
    val version = envelope.opt("artifactProtocolVersion")
    val rawAssets = envelope.opt("assets") as? JSONObject
    val manifestUrl = envelope.opt("manifestUrl") as? String
    val manifestFileHash = envelope.opt("manifestFileHash") as? String
    val archiveUrl = envelope.opt("archiveUrl")
    if (
      version !is Number || version.toDouble() != ARTIFACT_PROTOCOL_VERSION || rawAssets == null ||
      manifestUrl.isNullOrEmpty() || manifestFileHash.isNullOrEmpty() ||
      archiveUrl != null && archiveUrl !is String
    ) {
      throw InvalidUpdateResponseException("Server does not support artifact protocol 1.")
    }

    // Entries are captured once, so the validation pass and the build pass see the same keys in
    // the same order; every asset is checked before any URL parsing or map building.
    val entries = rawAssets.keys().asSequence().map { it to rawAssets.opt(it) }.toList()
    for ((_, rawAsset) in entries) {
      val file = (rawAsset as? JSONObject)?.opt("file") as? JSONObject
      val url = file?.opt("url") as? String
      val fileHash = (rawAsset as? JSONObject)?.opt("fileHash") as? String
      if (url.isNullOrEmpty() || fileHash.isNullOrEmpty()) {
        throw InvalidUpdateResponseException("Artifact protocol 1 requires an original file for every asset.")
      }
    }

    requireArtifactUrl(manifestUrl)
    val archive = (archiveUrl as? String).orEmpty().takeIf(String::isNotEmpty)
    archive?.let(::requireArtifactUrl)
    val assets = linkedMapOf<String, ChangedAssetDescriptor>()
    for ((assetPath, rawAsset) in entries) {
      val descriptor = rawAsset as JSONObject
      val file = descriptor.getJSONObject("file")
      val fileUrl = requireArtifactUrl(file.getString("url"))
      // A patch of null, JSON null or false counts as absent; any other non-object value throws.
      val patch = descriptor.opt("patch").takeUnless { it == null || it == JSONObject.NULL || it == false }
        ?.let { it as? JSONObject ?: throw InvalidUpdateResponseException("Artifact URLs must be absolute HTTP(S) URLs.") }
        ?.let(::parsePatch)
      assets[assetPath] = ChangedAssetDescriptor(
        fileUrl,
        descriptor.getString("fileHash"),
        file.opt("compression") as? String,
        patch,
      )
    }
    return ResolvedArtifact(
      manifestUrl = manifestUrl,
      manifestFileHash = manifestFileHash,
      archiveUrl = archive,
      changedAssets = assets,
    )
  }


  /**
   * patchUrl is checked first, so a missing or non-HTTP(S) patch URL throws. Missing algorithm or
   * hash fields give null, while byteSize is optional.
   */
  private fun parsePatch(patch: JSONObject): BsdiffPatchDescriptor? {
        requireArtifactUrl((patch.opt("patchUrl") as? String).orEmpty())
        val algorithm = patch.opt("algorithm") as? String
        val baseBundleId = patch.opt("baseBundleId") as? String
        val baseFileHash = patch.opt("baseFileHash") as? String
        val patchFileHash = patch.opt("patchFileHash") as? String
        val patchUrl = patch.opt("patchUrl") as? String
        return if (algorithm != null && baseBundleId != null && baseFileHash != null && patchFileHash != null && patchUrl != null) {
        BsdiffPatchDescriptor(
          algorithm = algorithm,
          baseBundleId = baseBundleId,
          baseFileHash = baseFileHash,
          patchFileHash = patchFileHash,
          patchUrl = patchUrl,
          byteSize = patch.opt("byteSize").readSafeInteger(),
        )
      } else {
        null
      }
  }

  /**
   * For example, 12.0 gives 12; 12.5, −1, NaN and 2^53 give null.
   */
  private fun Any?.readSafeInteger(): Long? {
    if (this !is Number) return null
    val number = toDouble()
    if (!number.isFinite() || number % 1.0 != 0.0) return null
    val integer = number.toLong()
    return if (integer in 0..MAX_SAFE_INTEGER) integer else null
  }

  /**
   * The input is returned unchanged once it passes the scheme regex, parses as a URL and has a
   * non-empty host.
   */
  private fun requireArtifactUrl(value: String): String {
    if (!HTTP_URL.matches(value)) throw InvalidUpdateResponseException("Artifact URLs must be absolute HTTP(S) URLs.")
    val parsed = try {
      URL(value)
    } catch (error: MalformedURLException) {
      throw InvalidUpdateResponseException("Invalid artifact URL: $value", error)
    }
    if (parsed.host.isNullOrEmpty()) throw InvalidUpdateResponseException("Invalid artifact URL: $value")
    return value
  }
}
