/*
 * Drives NativeUpdateChecker end to end against a stub update server that serves files from a
 * temporary folder, and also unit-tests cohort normalization, ReleaseSelector's release choice and
 * its transition authorization. Each test publishes catalogs and artifacts through UpdateFiles,
 * calls check(), and then reads the queued events back out of MemoryState.storage. The checker's
 * own catalog and artifact requests use an HttpTransport that does not wait. MemoryState's file
 * downloads wait on a latch, so a test that stages a bundle must release that latch, either first
 * or while the staging is running. Tests that never reach a download can leave the latch closed.
 */
package com.dordaren

import com.dordaren.UpdateCheckExample.Companion.BUILT_IN_BUNDLE
import com.dordaren.UpdateCheckExample.Companion.NEXT_BUNDLE
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class NativeUpdateCheckerTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own folder, server and state.
   */
  private val folder = kotlin.io.path.createTempDirectory().toFile()
  private val server = UpdateServer(folder)
  private val files = UpdateFiles(folder, server.baseUrl)
  /** Staging waits here until the test opens it. */
  private val gate = CountDownLatch(1)
  /**
   * This transport serves only MemoryState's manifest and file downloads. It blocks the calling
   * thread in gate.await() until gate.countDown() runs.
   */
  private val state = MemoryState(BUILT_IN_BUNDLE, object : UpdateCheckTransport {
    override fun get(request: UpdateCheckRequest) = gate.await().let { HttpTransport().get(request) }
  })
  /**
   * The checker resolves catalogs and artifacts through its own HttpTransport, so checks never
   * wait on the gate.
   */
  private val checker = NativeUpdateChecker(state, HttpTransport())

  @After fun stop() = server.close()

  /**
   * Builds the request from RuntimeClientOptions and DordaRenCheckOptions, then blocks on
   * checkForUpdate. The result is null when nothing needs to change.
   */
  private fun check(strategy: DordaRenUpdateStrategy = DordaRenUpdateStrategy.APP_VERSION, channel: String? = null, baseURL: String = server.baseUrl, timeout: Long? = null) =
    runBlocking { checker.checkForUpdate(NativeCheckRequest(RuntimeClientOptions(baseURL), DordaRenCheckOptions(strategy, channel = channel, requestTimeoutMillis = timeout))) }

  /**
   * Treats every stored value as a JSON array of {name, payload} events and returns the payloads
   * of those with the given name, across all storage keys.
   */
  private fun events(name: String) =
    state.storage.values.flatMap { JSONArray(it).let { array -> (0 until array.length()).map(array::getJSONObject) } }
      .filter { it.getString("name") == name }.map { it.getJSONObject("payload") }

  /**
   * The receipt matches what UpdateFiles.catalog writes at its default generation 1: catalog c1,
   * hash h1, app-version production scope.
   */
  private fun receipt(bundleId: String, releaseId: String?, catalogId: String = "c1") =
    PersistedSelection("RELEASE", releaseId, bundleId, catalogId, "app-version:android:production", 1, "h1", "production", "x", null)

  /**
   * Only artifact-resolution routes contain "/from/", so this counts staging runs that reached the
   * server.
   */
  private fun artifactRequests() = server.requests.count { it.path.contains("/from/") }

  @Test
  fun checkOffersTheNewestReleaseAndQueuesItsEvents() {
    // publish gives the release message "Fixes" and label r2 and sets no rollout fields, so the
    // descriptor is expected to report a full rollout of 1000 and no target cohorts.
    files.publish(NEXT_BUNDLE, "r2", "code")
    val update = check()!!
    assertEquals(listOf("r2", DordaRenUpdateStatus.UPDATE, "INSTALL", "Fixes", "r2", 1000, emptyList<String>(), false, false),
      with(update) { listOf(id, status, transitionKind, message, releaseLabel, rolloutCohortCount, targetCohorts, shouldForceUpdate, isFingerprintTransition) })
    // targetKey begins with a JSON array of kind, bundle, release, channel, catalogId, generation
    // and hash. The rest of the array is not pinned down here.
    assertTrue(update.targetKey.startsWith("""["RELEASE","$NEXT_BUNDLE","r2","production","c1",1,"h1","""))
    assertEquals("UPDATE_AVAILABLE", events("onUpdateCheck").single().getString("status"))
    // A single response event, for the catalog, shows that checking does not touch artifacts.
    assertEquals(listOf("catalog", 200), events("onHttpResponse").single().let { listOf(it.get("resource"), it.get("status")) })
  }

  @Test
  fun theFingerprintStrategyReadsTheFingerprintCatalog() {
    // MemoryState starts with an empty fingerprint hash, and the fingerprint strategy refuses it
    // before any request is made.
    assertEquals("Fingerprint hash is required", assertThrows(IllegalStateException::class.java) { check(DordaRenUpdateStrategy.FINGERPRINT) }.message)
    state.fingerprintHash = "f p"
    // The served path percent-encodes the space in the hash, while the catalog's scopeKey keeps it
    // raw. The check must accept both forms.
    files.catalog("""{"releaseId":"r3","bundleId":"$NEXT_BUNDLE"}""", scope = "fingerprint/android/production/f%20p", scopeKey = "fingerprint:android:production:f p")
    assertEquals("r3", check(DordaRenUpdateStrategy.FINGERPRINT)!!.id)
  }

  @Test
  fun noCatalogMeansNoUpdate() {
    // With nothing published there is no update, and the event reports the running built-in bundle
    // as UNCHANGED.
    assertNull(check())
    assertEquals(listOf("UNCHANGED", BUILT_IN_BUNDLE), events("onUpdateCheck").single().let { listOf(it.get("status"), it.get("bundleId")) })
  }

  @Test
  fun installStagesOnceWithProgressForEveryCaller() {
    files.publish(NEXT_BUNDLE, "r2", "code")
    val update = check()!!
    val (first, second) = listOf(mutableListOf<Double>(), mutableListOf())
    runBlocking {
      // UNDISPATCHED starts a's staging before b runs. b therefore finds a job already running for
      // the same target, instead of starting one.
      val a = async(start = CoroutineStart.UNDISPATCHED) { update.updateBundle { first += it } }
      // The second caller joins the running job for the same target.
      val b = async(start = CoroutineStart.UNDISPATCHED) { update.updateBundle { second += it } }
      // Only now can the shared staging download its manifest and file.
      gate.countDown()
      assertTrue(a.await() && b.await())
    }
    // MemoryState reports 0.5 for its single file ((0 + 1.0) / (1 + 1)). The final 1.0 comes from
    // the checker, and both callers get the same sequence.
    assertEquals(listOf(0.5, 1.0), first)
    assertEquals(first, second)
    // One artifact resolution proves that the second caller did not stage again.
    assertEquals(1, artifactRequests())
    assertEquals("code", state.staged.getValue(NEXT_BUNDLE)["index.android.bundle"])
    assertEquals(listOf("r2", "files"), events("onBundleDownloaded").single().let { listOf(it.get("toReleaseId"), it.get("delivery")) })
    // After the commit the running bundle is the offered one, so a fresh check offers nothing.
    assertNull(check())
  }

  @Test
  fun adoptAndBuiltInOnlyCommitTheReceipt() {
    // The runtime already runs NEXT_BUNDLE as r1. The catalog offers the same bundle as r2, so the
    // transition only relabels the release.
    state.bundleId = NEXT_BUNDLE
    state.active = receipt(NEXT_BUNDLE, "r1")
    files.catalog("""{"releaseId":"r2","bundleId":"$NEXT_BUNDLE"}""")
    val adopt = check()!!
    assertEquals("ADOPT_RELEASE", adopt.transitionKind)
    assertTrue(runBlocking { adopt.updateBundle(null) })
    assertEquals("r2", state.active!!.releaseId)
    assertEquals(listOf("r2", "r1"), events("onUpdateCheck").last().let { listOf(it.get("releaseId"), it.get("previousReleaseId")) })
    // An empty catalog at generation 2 (hash h2) replaces the one just adopted. With no release
    // left, the selection falls back to the built-in bundle.
    files.catalog("", generation = 2)
    val builtIn = check()!!
    assertEquals(listOf("USE_BUILTIN", DordaRenUpdateStatus.ROLLBACK, BUILT_IN_BUNDLE), listOf(builtIn.transitionKind, builtIn.status, builtIn.id))
    assertTrue(runBlocking { builtIn.updateBundle(null) })
    assertEquals(listOf("BUILTIN", BUILT_IN_BUNDLE), state.active!!.let { listOf(it.kind, it.bundleId) })
    // Neither adopting nor returning to the built-in bundle resolves an artifact.
    assertEquals(0, artifactRequests())
  }

  @Test
  fun aStaleGuardThrowsAndReportsNothing() {
    files.publish(NEXT_BUNDLE, "r2", "code")
    val update = check()!!
    // The copy differs from the descriptor's guard, so isReleaseSelectionCurrent fails and
    // updateBundle throws before staging starts. The gate stays closed and no error event is
    // queued.
    state.accepted = state.accepted!!.copy(generation = 2)
    assertThrows(StaleReleaseCatalogException::class.java) { runBlocking { update.updateBundle(null) } }
    assertTrue(events("onUpdateError").isEmpty())
  }

  @Test
  fun aSwitchedRuntimeLeavesAnEmptyChannelAndRefusesAnother() {
    state.channel = "beta"
    state.bundleId = NEXT_BUNDLE
    // While the runtime is switched to beta, asking for another channel is refused outright.
    assertThrows(IllegalStateException::class.java) { check(channel = "stable") }
    files.catalog("", channel = "beta", scope = "app-version/android/beta/1.0.0")
    val leave = check()!!
    // Leaving an empty channel is expected to be a forced rollback to the built-in bundle.
    assertEquals(listOf("USE_BUILTIN", DordaRenUpdateStatus.ROLLBACK, true), listOf(leave.transitionKind, leave.status, leave.shouldForceUpdate))
    assertTrue(runBlocking { leave.updateBundle(null) })
    // Committing the built-in selection moves the state back to production.
    assertEquals(listOf("production", BUILT_IN_BUNDLE), listOf(state.channel, state.bundleId))
  }

  @Test
  fun resetChannelWaitsForStagingAndForgetsTheCommittedTarget() {
    files.publish(NEXT_BUNDLE, "r2", "code")
    // Two checks give two descriptors for the same target.
    val (first, second) = check()!! to check()!!
    var reset = false
    runBlocking {
      val staging = async(start = CoroutineStart.UNDISPATCHED) { first.updateBundle(null) }
      // resetChannel must not run its block while staging is in progress, so reset is still false
      // here.
      val resetting = async(start = CoroutineStart.UNDISPATCHED) { checker.resetChannel { reset = true; true } }
      assertFalse(reset)
      gate.countDown()
      assertTrue(staging.await() && resetting.await())
      // The same target committed before the reset is staged again.
      assertTrue(second.updateBundle(null))
    }
    // The first staging and the re-staging after the reset each resolved the artifact once.
    assertEquals(2, artifactRequests())
  }

  @Test
  fun eachFailureIsReportedOnceWithItsClassification() {
    // The port was free when the socket closed, so a connection to it is expected to be refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    // A scripted checker answers the catalog request with one fixed response, then has nothing
    // left.
    val scripted = { response: UpdateCheckResponse -> NativeUpdateChecker(state, ScriptedTransport(response)) }
    // The four cases queue errors in the order listed: HTTP 500, a 200 whose body is not JSON, a
    // refused connection, and a zero request timeout.
    for ((failing, baseURL, timeout) in listOf(
      Triple(scripted(UpdateCheckResponse(500, "", emptyMap(), null)), server.baseUrl, 5_000L),
      Triple(scripted(UpdateCheckResponse(200, "", emptyMap(), "nope")), server.baseUrl, 5_000L),
      Triple(checker, "http://127.0.0.1:$closedPort", 5_000L),
      Triple(checker, server.baseUrl, 0L),
    )) {
      val request = NativeCheckRequest(RuntimeClientOptions(baseURL, requestTimeoutMillis = timeout), DordaRenCheckOptions(DordaRenUpdateStrategy.APP_VERSION))
      assertThrows(Exception::class.java) { runBlocking { failing.checkForUpdate(request) } }
    }
    files.publish(NEXT_BUNDLE, "r2", "code")
    // The served file no longer matches the manifest hash, so MemoryState's fetch throws a
    // DOWNLOAD / INVALID_RESPONSE failure for the artifact.
    folder.resolve("artifacts/v2/$NEXT_BUNDLE/files/index.android.bundle").writeText("tampered")
    gate.countDown()
    assertThrows(DordaRenException::class.java) { runBlocking { check()!!.updateBundle(null) } }
    // JSONObject(event, names) copies only the named keys that are present, so extra payload
    // fields are ignored and absent ones stay absent.
    assertEquals(
      listOf(
        """{"stage":"CHECK","reason":"HTTP","resource":"CATALOG","status":500}""",
        """{"stage":"CHECK","reason":"INVALID_RESPONSE","resource":"CATALOG"}""",
        """{"stage":"CHECK","reason":"NETWORK","resource":"CATALOG","network":"CONNECTION","runtime":"HttpURLConnection"}""",
        """{"stage":"CHECK","reason":"UNKNOWN","resource":"CATALOG"}""",
        """{"stage":"DOWNLOAD","reason":"INVALID_RESPONSE","resource":"ARTIFACT","status":200}""",
      ),
      events("onUpdateError").map { event -> JSONObject(event, arrayOf("stage", "reason", "resource", "status", "network", "runtime")).toString() },
    )
  }

  @Test
  fun checksRefuseBadInputsAndUnsolicitedScopes() {
    state.cohort = "Bad Cohort"
    // Uppercase letters and spaces make the cohort invalid before any request.
    assertThrows(IllegalArgumentException::class.java) { check() }
    state.cohort = "qa"
    state.appVersion = ""
    assertEquals("Failed to get app version", assertThrows(IllegalStateException::class.java) { check() }.message)
    // The check now gets as far as transition authorization, so "1.0" still reaches the published
    // catalog.
    state.appVersion = "1.0"
    files.publish(NEXT_BUNDLE, "r2", "code")
    // An active receipt from another catalog id, with no channel switch, is an unsolicited scope.
    state.active = receipt(NEXT_BUNDLE, "r1", catalogId = "other")
    assertEquals("Release transition rejected: UNSOLICITED_SCOPE", assertThrows(IllegalStateException::class.java) { check() }.message)
  }

  @Test
  fun cohortsAreNumbersFrom1To1000OrLowercaseSlugs() {
    // Surrounding spaces and leading zeros are dropped, so " 042" becomes "42".
    assertEquals(listOf("42", "qa-team"), listOf(" 042", "qa-team").map(NativeUpdateChecker::normalizeAndValidateCohort))
    // Rejected inputs: 0 and 1001 are outside 1–1000, "Beta" has uppercase, "a b" has a space, the
    // 65-character slug is too long, and the empty string is refused.
    for (bad in listOf("0", "1001", "Beta", "a b", "a".repeat(65), "")) {
      assertThrows(bad, IllegalArgumentException::class.java) { NativeUpdateChecker.normalizeAndValidateCohort(bad) }
    }
  }

  private fun release(id: String, bundle: String, rollout: Int = 1000, targets: List<String> = emptyList(), key: String? = null) =
    CatalogRelease(id, bundle, false, null, null, rollout, targets, key)

  /**
   * Runs selection as bundle b1 with the given running release id and returns
   * "kind/releaseId/status", or null when no target is chosen.
   */
  private fun select(releases: List<CatalogRelease>, rollbacks: List<CatalogRelease> = emptyList(), cohort: String = "5", crashed: List<String> = emptyList(), running: String? = null) =
    ReleaseSelector.selectDesiredRelease(
      ReleaseCatalog("c", "k", 1, "h", releases, rollbacks),
      ReleaseSelectionInput("b1", "b1", null, RunningReleaseId.Explicit(running), "b1", cohort, crashed, "n1"),
    )?.let { "${it.kind}/${it.releaseId}/${it.status}" }

  @Test
  fun selectionTakesTheNewestEligibleReleaseThenARollbackThenTheBuiltIn() {
    val rollout = release("r10", "b5", rollout = 10, targets = listOf("qa"))
    // Rollout 10 with target qa: cohort 5 and cohort qa get r10, while 50 and beta fall back to
    // the built-in bundle.
    assertEquals(listOf("RELEASE/r10/UPDATE", "BUILTIN/null/ROLLBACK", "RELEASE/r10/UPDATE", "BUILTIN/null/ROLLBACK"), listOf("5", "50", "qa", "beta").map { select(listOf(rollout), cohort = it) })
    // r3 wins though it is listed second, so list order does not decide which release is newest.
    assertEquals("RELEASE/r3/UPDATE", select(listOf(release("r2", "b2"), release("r3", "b3"), release("r0", "b0"))))
    // A release whose bundle is in the crash history is skipped.
    assertEquals("RELEASE/r2/UPDATE", select(listOf(release("r3", "b3"), release("r2", "b2")), crashed = listOf("b3")))
    // r3 carries key n2 while the input carries n1, and r3 is passed over.
    assertEquals("RELEASE/r2/UPDATE", select(listOf(release("r3", "b3", key = "n2"), release("r2", "b2", key = "n1"))))
    assertEquals("RELEASE/r2b/UPDATE", select(listOf(release("r2a", "b2"), release("r2b", "b2")), running = "r2b"))
    // r0 is passed over and the rollback r1 is chosen, with status ROLLBACK.
    assertEquals("RELEASE/r1/ROLLBACK", select(listOf(release("r0", "b0")), listOf(release("r1", "b1"))))
    assertEquals("BUILTIN/null/ROLLBACK", select(emptyList()))
    // The built-in bundle b1 has crashed and nothing else is offered, so there is no target at
    // all.
    assertNull(select(emptyList(), crashed = listOf("b1")))
  }

  @Test
  fun transitionsAreAuthorizedOnlyWithinTheActiveCatalogScope() {
    val builtIn = PersistedSelection("BUILTIN", null, "b1", "c1", "app-version:android:production", 1, "h1", "production", "x", null)
    val authorize = { active: PersistedSelection?, transition: PersistedSelection, switch: Boolean -> ReleaseSelector.authorizeReleaseTransition(active, transition, switch) }
    // Without an active receipt, the built-in target has an empty scope.
    assertEquals(ReleaseTransitionReason.EMPTY_TARGET_SCOPE, authorize(null, builtIn, false))
    assertEquals(ReleaseTransitionReason.EMPTY_TARGET_SCOPE, authorize(receipt("b2", "r2"), builtIn, true))
    // A built-in target from the active receipt's catalog is authorized only when not switching
    // channels.
    assertEquals(ReleaseTransitionReason.AUTHORIZED, authorize(receipt("b2", "r2"), builtIn, false))
    // A target from catalog c1 while c0 is active is accepted only as part of a channel switch.
    assertEquals(ReleaseTransitionReason.UNSOLICITED_SCOPE, authorize(receipt("b2", "r2", catalogId = "c0"), receipt("b3", "r3"), false))
    assertEquals(ReleaseTransitionReason.AUTHORIZED, authorize(receipt("b2", "r2", catalogId = "c0"), receipt("b3", "r3"), true))
    val older = PersistedSelection("RELEASE", "r3", "b3", "c1", "app-version:android:production", 0, "h0", "production", "x", null)
    // Generation 0 is older than the active generation 1, so the transition is stale.
    assertEquals(ReleaseTransitionReason.STALE_GENERATION, authorize(receipt("b2", "r2"), older, false))
  }
}
