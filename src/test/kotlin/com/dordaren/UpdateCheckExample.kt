/*
 * Example: plays the library's caller for NativeUpdateChecker, under Robolectric, and no more.
 * HttpTransport and MemoryState are the plainest caller parts (the tests use them too): an HTTP
 * client, and an in-memory QueuedUpdateCheckState whose bundle staging fetches the manifest and the
 * bundle's files and checks their SHA-256. The example writes a catalog and artifact files to a
 * temporary folder served by the stub update server, checks, stages with progress, and prints the
 * descriptor, the progress and the queued events; then it prints an invalid cohort's message.
 * Run: mvn -B test -Dtest=UpdateCheckExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dordaren

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckExample {
  @Test
  fun run() {
    val folder = kotlin.io.path.createTempDirectory("update-server").toFile()
    UpdateServer(folder).use { server ->
      UpdateFiles(folder, server.baseUrl).publish(NEXT_BUNDLE, "r2", "console.log('r2')")
      val state = MemoryState(BUILT_IN_BUNDLE)
      val checker = NativeUpdateChecker(state, HttpTransport())
      val request = NativeCheckRequest(RuntimeClientOptions(server.baseUrl), DordaRenCheckOptions(DordaRenUpdateStrategy.APP_VERSION))
      runBlocking {
        val update = checker.checkForUpdate(request)!!
        println("update: id=${update.id} status=${update.status} kind=${update.transitionKind} label=${update.releaseLabel} message=${update.message}")
        println("committed: ${update.updateBundle { println("progress: $it") }}")
      }
      state.storage.values.forEach { println("events: $it") }
      state.cohort = "Not A Cohort"
      println("invalid cohort: ${runCatching { runBlocking { checker.checkForUpdate(request) } }.exceptionOrNull()?.message}")
    }
  }

  companion object {
    const val BUILT_IN_BUNDLE = "0195f0a0-0000-7000-8000-000000000001"
    const val NEXT_BUNDLE = "0195f0a0-0000-7000-8000-000000000002"
  }
}

/** Writes what the update server serves: a catalog per scope, and each bundle's artifact and files. */
class UpdateFiles(private val root: File, private val baseUrl: String) {
  fun write(path: String, text: String) = File(root, path).apply { parentFile.mkdirs() }.writeText(text)

  fun catalog(releases: String, rollbacks: String = "", generation: Int = 1, channel: String = "production", scope: String = "app-version/android/production/1.0.0", scopeKey: String = "app-version:android:$channel") =
    write("release-catalogs/$scope", """{"catalogId":"c1","scopeKey":"$scopeKey","generation":$generation,"catalogHash":"h$generation","releases":[$releases],"rollbackReleases":[$rollbacks]}""")

  /** A protocol 2 artifact for [bundleId] with one file, its manifest, and a catalog offering it as [releaseId]. */
  fun publish(bundleId: String, releaseId: String, code: String, from: String = UpdateCheckExample.BUILT_IN_BUNDLE) {
    write("bundles/$bundleId/index.android.bundle", code)
    val manifest = """{"assets":{"index.android.bundle":"${sha256(code)}"}}"""
    write("bundles/$bundleId/manifest.json", manifest)
    write("artifacts/v2/$bundleId/files/index.android.bundle", code)
    write("artifacts/v2/$bundleId/from/$from", """{"artifactProtocolVersion":2,"manifestUrl":"$baseUrl/bundles/$bundleId/manifest.json","manifestFileHash":"${sha256(manifest)}"}""")
    catalog("""{"releaseId":"$releaseId","bundleId":"$bundleId","message":"Fixes","label":"$releaseId"}""")
  }
}

fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** The caller's HTTP client. */
class HttpTransport : UpdateCheckTransport {
  override fun get(request: UpdateCheckRequest): UpdateCheckResponse {
    val connection = URL(request.url).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = request.timeoutMillis.toInt()
      connection.readTimeout = request.timeoutMillis.toInt()
      request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
      val status = connection.responseCode
      val body = (if (status >= 400) connection.errorStream else connection.inputStream)?.bufferedReader()?.use { it.readText() }
      val headers = connection.headerFields.filterKeys { it != null }.mapValues { it.value.first() }
      return UpdateCheckResponse(status, connection.responseMessage.orEmpty(), headers, body?.takeIf { status != 304 })
    } finally {
      connection.disconnect()
    }
  }
}

/** The caller's state, all in memory. A commit or a staged bundle is taken to run at once. */
class MemoryState(
  override var minBundleId: String,
  private val transport: UpdateCheckTransport = HttpTransport(),
) : QueuedUpdateCheckState {
  override var bundleId = minBundleId
  override var channel = "production"
  override var defaultChannel = "production"
  override val isOffline = false
  override var appVersion = "1.0.0"
  override var fingerprintHash = ""
  override var cohort = "1"
  override var crashHistory = emptyList<String>()
  override val updaterRuntime = "HttpURLConnection"
  val storage = ConcurrentHashMap<String, String>()
  val catalogCache = ConcurrentHashMap<String, String>()
  val staged = ConcurrentHashMap<String, Map<String, String>>()
  @Volatile var active: PersistedSelection? = null
  @Volatile var accepted: ReleaseSelectionGuard? = null

  override val activeUpdateState get() = ActiveSelections(active, null)

  override fun getStorageItem(key: String) = storage[key]

  override fun setStorageItem(key: String, value: String?) {
    if (value == null) storage.remove(key) else storage[key] = value
  }

  override fun getReleaseCatalogCache(partition: String) = catalogCache[partition]

  override fun setReleaseCatalogCache(partition: String, payload: String) = catalogCache.put(partition, payload).let { true }

  override fun removeReleaseCatalogCache(partition: String) = catalogCache.remove(partition) != null

  /** An older generation of the catalog accepted last is refused. */
  override fun acceptReleaseCatalog(guard: ReleaseSelectionGuard): Boolean {
    val last = accepted
    if (last != null && last.catalogId == guard.catalogId && last.scopeKey == guard.scopeKey && guard.generation < last.generation) return false
    accepted = guard
    return true
  }

  override fun isReleaseSelectionCurrent(guard: ReleaseSelectionGuard) = guard == accepted

  override suspend fun resetChannelIfSelectionCurrent(guard: ReleaseSelectionGuard): Boolean {
    if (!isReleaseSelectionCurrent(guard)) return false
    channel = defaultChannel
    bundleId = minBundleId
    active = null
    return true
  }

  override suspend fun commitReleaseSelection(selection: PersistedSelection): Boolean {
    active = selection
    bundleId = selection.bundleId
    channel = selection.channel
    return true
  }

  /** Fetches the manifest, then every file it lists below filesBaseUrl (or each v1 asset), checking each hash. */
  override suspend fun updateBundle(request: StageBundleRequest, onProgress: (Double) -> Unit): UpdateBundleResult {
    val manifest = JSONObject(fetch(request.manifestUrl, request.manifestFileHash, request))
    val assets = manifest.getJSONObject("assets")
    val files =
      request.filesBaseUrl?.let { base -> assets.keys().asSequence().map { it to ("$base/$it" to assets.getString(it)) }.toList() }
        ?: request.changedAssets.map { (path, asset) -> path to (asset.fileUrl!! to asset.fileHash) }
    staged[request.bundleId] =
      files.mapIndexed { index, (path, source) ->
        (path to fetch(source.first, source.second, request, request.onFileResponse)).also { onProgress((index + 1.0) / (files.size + 1)) }
      }.toMap()
    commitReleaseSelection(request.selection)
    return UpdateBundleResult(BundleDelivery.FILES, patchFallback = false)
  }

  private fun fetch(url: String, hash: String, request: StageBundleRequest, record: ((Int, String?) -> Unit)? = null): String {
    val response = transport.get(UpdateCheckRequest(url, request.requestHeaders, request.requestTimeoutMillis, "artifact"))
    record?.invoke(response.status, response.body)
    val failure = { reason: UpdateFailureReason -> UpdateFailure(UpdateFailureStage.DOWNLOAD, reason, UpdateFailureResource.ARTIFACT, response.status) }
    if (response.status != 200) throw DordaRenException(failure(UpdateFailureReason.HTTP), "Could not fetch $url")
    val body = response.body.orEmpty()
    if (sha256(body) != hash) throw DordaRenException(failure(UpdateFailureReason.INVALID_RESPONSE), "Hash mismatch for $url")
    return body
  }
}
