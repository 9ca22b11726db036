/*
 * Exercises ReleaseCatalogClient's catalog fetch and artifact resolution, its ETag cache kept in
 * MemoryState.catalogCache, the strict JSON parser, and catalog and artifact validation. Some
 * tests talk to the stub server. Others use ScriptedTransport, which hands out canned responses in
 * order and records each request, so a test can check the exact headers sent and the number of
 * retries. A fetch returns a parsed catalog or null. A scope mismatch, bad fields or a failed
 * request throw instead.
 */
package com.dordaren

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UpdateServer

/** Answers with the given responses in turn and keeps the requests. */
class ScriptedTransport(vararg responses: UpdateCheckResponse) : UpdateCheckTransport {
  /**
   * Responses are used once, in order. A request beyond the scripted ones fails in removeFirst.
   */
  private val queue = ArrayDeque(responses.toList())
  val requests = mutableListOf<UpdateCheckRequest>()

  override fun get(request: UpdateCheckRequest) = queue.removeFirst().also { requests.add(request) }
}

@RunWith(RobolectricTestRunner::class)
class ReleaseCatalogClientTest {
  private val folder = kotlin.io.path.createTempDirectory().toFile()
  private val server = UpdateServer(folder)
  private val files = UpdateFiles(folder, server.baseUrl)
  private val state = MemoryState(UpdateCheckExample.BUILT_IN_BUNDLE)
  private val scope = ReleaseCatalogScope.AppVersion("android", "production")
  /**
   * This path mirrors UpdateFiles.catalog's default scope for app version 1.0.0.
   */
  private val catalogUrl = "${server.baseUrl}/release-catalogs/app-version/android/production/1.0.0"
  /**
   * The release sets a partial rollout of 10 and one target cohort, so parsing of both fields is
   * checked.
   */
  private val release = """{"releaseId":"r1","bundleId":"b1","rolloutCohortCount":10,"targetCohorts":["qa"]}"""

  @After fun stop() = server.close()

  private fun fetch(client: ReleaseCatalogClient, url: String = catalogUrl, headers: Map<String, String> = emptyMap()) =
    runBlocking { client.fetchReleaseCatalog(server.baseUrl, url, scope, headers, 5_000) }

  private fun ok(body: String, vararg headers: Pair<String, String>) = UpdateCheckResponse(200, "OK", mapOf(*headers), body)

  @Test
  fun fetchStoresTheCatalogAndRevalidatesItsETag() {
    files.catalog(release)
    val client = ReleaseCatalogClient(state, HttpTransport())
    // Header names are given in mixed case and order to test normalization of the cache key.
    val catalog = fetch(client, headers = mapOf("B" to "2", "a" to "1"))!!
    assertEquals(listOf("c1", "h1", 1L, "b1", 10, listOf("qa")), with(catalog) { listOf(catalogId, catalogHash, generation, releases[0].bundleId, releases[0].rolloutCohortCount, releases[0].targetCohorts) })
    val json = folder.resolve("release-catalogs/app-version/android/production/1.0.0").readText()
    // The stub server's ETag is the quoted SHA-256 of the body.
    val etag = "\"${sha256(json)}\""
    // The cache partition is "native:" plus JSON of the base URL, the URL and the headers as
    // lowercased name/value pairs sorted by name. The entry is "1", the ETag and the body,
    // separated by newlines.
    val partition = JSONObject().put("baseURL", server.baseUrl).put("url", catalogUrl).put("headers", JSONArray("""[["a","1"],["b","2"]]"""))
    assertEquals(mapOf("native:$partition" to "1\n$etag\n$json"), state.catalogCache)
    // The same headers in another order and case share the cache entry.
    assertEquals("c1", fetch(client, headers = mapOf("a" to "1", "b" to "2"))!!.catalogId)
    // The second fetch revalidated with the stored ETag.
    assertEquals(etag, server.requests.last().ifNoneMatch)
  }

  @Test
  fun missingForeignAndFailedCatalogs() {
    val client = ReleaseCatalogClient(state, HttpTransport())
    // With nothing published the result is null, not an error.
    assertNull(fetch(client))
    files.catalog(release)
    fetch(client)
    files.catalog(release, scopeKey = "app-version:android:beta")
    // The served scopeKey says beta while production was requested. The catalog is refused, and
    // the entry cached by the previous fetch is dropped.
    assertThrows(InvalidUpdateResponseException::class.java) { fetch(client) }
    assertTrue(state.catalogCache.isEmpty())
    // A 404 without the no-catalog header is an HTTP failure.
    assertEquals(404, assertThrows(UpdateHttpException::class.java) { fetch(client, "${server.baseUrl}/elsewhere") }.status)
  }

  @Test
  fun a304WithoutACacheIsRepeatedUnconditionallyAndCallerHeadersAreReplaced() {
    val body = folder.also { files.catalog(release) }.resolve("release-catalogs/app-version/android/production/1.0.0").readText()
    // A 304 with nothing cached is answered by a second, unconditional request.
    val transport = ScriptedTransport(UpdateCheckResponse(304, "", emptyMap(), null), ok(body))
    assertEquals("c1", fetch(ReleaseCatalogClient(state, transport), headers = mapOf("If-None-Match" to "x", "Accept" to "text/plain", "X-Key" to "k"))!!.catalogId)
    assertEquals(2, transport.requests.size)
    // The caller's If-None-Match is dropped, Accept is forced to application/json, and names are
    // lowercased.
    transport.requests.forEach { assertEquals(mapOf("x-key" to "k", "accept" to "application/json"), it.headers) }
  }

  @Test
  fun onlyAUsableETagAndASmallEnoughEntryAreStored() {
    val body = folder.also { files.catalog(release) }.resolve("release-catalogs/app-version/android/production/1.0.0").readText()
    // Cases in order: a quoted ETag is stored; a missing ETag, one containing a newline, or a
    // 1025-character one is not; and a body inflated by a 530,000-character hash is too large to
    // keep.
    for ((response, stored) in listOf(
      ok(body, "ETag" to "\"a\"") to true,
      ok(body) to false,
      ok(body, "ETag" to "a\nb") to false,
      ok(body, "ETag" to "e".repeat(1025)) to false,
      ok(body.replace("\"h1\"", "\"${"h".repeat(530_000)}\""), "ETag" to "\"a\"") to false,
    )) {
      // A refused entry also removes the one that the first case stored.
      fetch(ReleaseCatalogClient(state, ScriptedTransport(response)))
      assertEquals(stored, state.catalogCache.isNotEmpty())
    }
  }

  @Test
  fun strictJsonRefusesWhatOrgJsonTolerates() {
    // Refused inputs: trailing commas, unquoted or single-quoted keys, duplicate keys, trailing
    // text, comments, leading zeros, a raw tab in a string, a missing comma, and empty input.
    for (text in listOf("{\"a\":1,}", "[1,]", "{a:1}", "{'a':1}", "{\"a\":1,\"a\":2}", "{} x", "// c\n{}", "01", "\"a\tb\"", "[1 2]", "")) {
      assertThrows(text, JSONException::class.java) { StrictJson.parse(text) }
    }
    val value = StrictJson.parse(""" {"n":[1,2.5,-3e2,null,true],"s":"\u00e9\n"} """) as JSONObject
    assertEquals("""{"n":[1,2.5,-300,null,true],"s":"é\n"}""", value.toString())
  }

  @Test
  fun catalogsParseOnlyInTheirScopeAndWithValidFields() {
    val catalog = { scopeKey: String, releases: String -> """{"catalogId":"c","scopeKey":"$scopeKey","generation":2,"catalogHash":"h","releases":[$releases],"rollbackReleases":[]}""" }
    val fingerprint = ReleaseCatalogScope.Fingerprint("android", "beta%2F1", "f")
    // The fingerprint scopeKey is compared with the channel still encoded, so only an exact match
    // parses.
    assertEquals(1, ReleaseCatalogs.parse(catalog("fingerprint:android:beta%2F1:f", release), fingerprint)!!.releases.size)
    assertNull(ReleaseCatalogs.parse(catalog("fingerprint:android:beta%2F1:g", release), fingerprint))
    // One bad release (no releaseId, rollout 1001, or a non-string cohort) makes the whole catalog
    // null.
    for (bad in listOf("""{"bundleId":"b"}""", """{"releaseId":"r","bundleId":"b","rolloutCohortCount":1001}""", """{"releaseId":"r","bundleId":"b","targetCohorts":[1]}""")) {
      assertNull(bad, ReleaseCatalogs.parse(catalog("app-version:android:production", bad), scope))
    }
    // A fractional generation (2.5) is refused.
    assertNull(ReleaseCatalogs.parse(catalog("app-version:android:production", "").replace("2,", "2.5,"), scope))
    // Versions are trimmed and their numeric parts normalized, so "1.02" becomes "1.2.0". Four
    // parts or a non-number give null.
    assertEquals(listOf("1.2.0", "10.0.3", null, null), listOf("1.02", " 10.0.3 ", "1.2.3.4", "1.x").map(ReleaseCatalogs::canonicalizeAppVersion))
    // Both "/" and space are percent-encoded.
    assertEquals("beta%2F1%20x", ReleaseCatalogs.encodeChannelKey("beta/1 x"))
  }

  @Test
  fun resolveArtifactUsesV2WithEncodedIdsAndItsPatch() {
    // The route encodes the target bundle "a/b" as a%2Fb and the base "c d" as c%20d.
    files.write(
      "artifacts/v2/a%2Fb/from/c%20d",
      """{"artifactProtocolVersion":2,"manifestUrl":"http://cdn.test/m","manifestFileHash":"mh","archiveUrl":"",
        "patch":{"assetPath":"index.bundle","patchUrl":"http://cdn.test/p","algorithm":"bsdiff","baseBundleId":"c d","baseFileHash":"bh","patchFileHash":"ph","byteSize":12.0}}""",
    )
    // The base bundle comes before the target, as the route above shows.
    val artifact = runBlocking { ReleaseCatalogClient(state, HttpTransport()).resolveArtifact(server.baseUrl, "c d", "a/b", emptyMap(), 5_000) }
    assertEquals("${server.baseUrl}/artifacts/v2/a%2Fb/files", artifact.filesBaseUrl)
    // The empty archiveUrl is read as absent.
    assertNull(artifact.archiveUrl)
    val asset = artifact.changedAssets.getValue("index.bundle")
    // The asset has only a patch: there is no file URL, its hash is empty, and the float byteSize
    // 12.0 becomes 12.
    assertEquals(listOf(null, "", "http://cdn.test/p", "c d", 12L), listOf(asset.fileUrl, asset.fileHash, asset.patch!!.patchUrl, asset.patch!!.baseBundleId, asset.patch!!.byteSize))
  }

  @Test
  fun resolveArtifactFallsBackToV1OnlyOnA404() {
    files.write("artifacts/v1/b/from/a", """{"artifactProtocolVersion":1,"manifestUrl":"https://cdn.test/m","manifestFileHash":"mh","archiveUrl":"https://cdn.test/z","assets":{"x.png":{"fileHash":"xh","file":{"url":"https://cdn.test/x","compression":"br"},"patch":false}}}""")
    val artifact = runBlocking { ReleaseCatalogClient(state, HttpTransport()).resolveArtifact(server.baseUrl, "a", "b", emptyMap(), 5_000) }
    // The v2 route answers 404, and only then is the v1 route tried.
    assertEquals(listOf("/artifacts/v2/b/from/a", "/artifacts/v1/b/from/a"), server.requests.map { it.path })
    val asset = artifact.changedAssets.getValue("x.png")
    assertEquals(listOf("https://cdn.test/z", null, "https://cdn.test/x", "xh", "br"), listOf(artifact.archiveUrl, artifact.filesBaseUrl, asset.fileUrl, asset.fileHash, asset.compression))
    val failed = ScriptedTransport(UpdateCheckResponse(500, "Server Error", emptyMap(), null))
    assertThrows(UpdateHttpException::class.java) { runBlocking { ReleaseCatalogClient(state, failed).resolveArtifact("http://h", "a", "b", emptyMap(), 1) } }
    // A 500 on v2 is not retried on v1.
    assertEquals(1, failed.requests.size)
  }

  @Test
  fun artifactsAreCheckedStrictly() {
    val v2 = """{"artifactProtocolVersion":2,"manifestUrl":"%s","manifestFileHash":"h"%s}"""
    val v1 = """{"artifactProtocolVersion":1,"manifestUrl":"http://cdn.test/m","manifestFileHash":"h","assets":{"a":%s}}"""
    // Each body is invalid: protocol 1 on the v2 route, an ftp scheme, a URL with no host, a
    // numeric archiveUrl, a patch without patchUrl, a file: patch URL, a v1 asset without a file,
    // and a numeric patch flag.
    for (body in listOf(
      v2.format("http://cdn.test/m", "").replace(":2,", ":1,"),
      v2.format("ftp://cdn.test/m", ""),
      v2.format("http://", ""),
      v2.format("http://cdn.test/m", ""","archiveUrl":5"""),
      v2.format("http://cdn.test/m", ""","patch":{"assetPath":"a"}"""),
      v2.format("http://cdn.test/m", ""","patch":{"assetPath":"a","patchUrl":"file:///p"}"""),
      v1.format("""{"fileHash":"x"}"""),
      v1.format("""{"fileHash":"x","file":{"url":"http://cdn.test/a"},"patch":1}"""),
    )) {
      // Protocol 1 bodies are answered on the v1 route, after a v2 404.
      val v2Answer = if (body.contains("assets")) UpdateCheckResponse(404, "", emptyMap(), null) else ok(body)
      val transport = ScriptedTransport(v2Answer, ok(body))
      assertThrows(body, InvalidUpdateResponseException::class.java) {
        runBlocking { ReleaseCatalogClient(state, transport).resolveArtifact("http://h", "a", "b", emptyMap(), 1) }
      }
    }
  }
}
