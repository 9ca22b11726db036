/*
 * Exercises the library's parts one at a time under Robolectric: the update event queue behind a
 * memory state, how held React roots are credited to their owners, the process-wide main instance
 * configuration, the activity and React-root gates, and artifact path matching. Work the code
 * posts to the main thread runs only when a test idles the shadowed main looper, so assertions
 * made before and after idling show what is deferred.
 */
package com.dordaren

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewRootImpl
import android.widget.FrameLayout
import androidx.core.app.ComponentActivity
import androidx.startup.InitializationProvider
import com.facebook.react.ReactRootView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DordaRenPartsTest {
  /**
   * Nothing posted to the main Handler runs until idle or idleFor is called on this shadow.
   */
  private val mainLooper = shadowOf(Looper.getMainLooper())

  @Test
  fun theEventSinkQueuesUnderTheCohortKeyReadAtEachAdd() {
    val state = MemoryState("b0")
    var cohort = "1"
    // The lambda is read at each add, so changing cohort redirects later events without building a
    // new sink.
    val sink = state.eventSink { cohort }
    sink.add("onA", JSONObject().put("n", 1))
    sink.add("onB", JSONObject().put("n", 2))
    // An explicit key bypasses the cohort: this event goes to "vip", not "1".
    sink.add("onA", JSONObject().put("n", 3), "vip")
    cohort = "2"
    sink.add("onA", JSONObject().put("n", 4))
    // The expected keys use "1.0.0" and "b0" with the cohort or explicit key, so this state must
    // answer those values.
    val queued = { subKey: String -> state.storage[NativeUpdateEventQueue.buildOf("1.0.0", "b0", subKey)] }
    assertEquals("""[{"name":"onA","payload":{"n":1}},{"name":"onB","payload":{"n":2}}]""", queued("1"))
    assertEquals("""[{"name":"onA","payload":{"n":3}}]""", queued("vip"))
    // The cohort is now "2", whose key held only n=4. Removing it empties that key, which is
    // cleared to null.
    sink.remove("onA")
    assertEquals(null, queued("2"))
    cohort = "1"
    // Under cohort "1", only the onA of n=1 is dropped, leaving onB. The "vip" key is never
    // touched by remove.
    sink.remove("onA")
    assertEquals("onB", JSONArray(queued("1")).getJSONObject(0).getString("name"))
    assertEquals(1, JSONArray(queued("1")).length())
  }

  /**
   * The credit callback's calls as "name:generation", in order. JUnit makes a fresh test instance,
   * and so a fresh list, for each test.
   */
  private val credited = mutableListOf<String>()

  private fun heldContent(owners: Map<Int, DordaRenRootOwner>) =
    DordaRenHeldContent(
      object : DordaRenMainThread {
        private val handler = Handler(Looper.getMainLooper())
        override fun post(block: () -> Unit) { handler.post(block) }
        override fun postDelayed(block: () -> Unit, delayMillis: Long) { handler.postDelayed(block, delayMillis) }
        // Compares loopers, so the background thread below sees false.
        override fun isCurrent() = Looper.myLooper() == Looper.getMainLooper()
      },
      SystemClock::uptimeMillis,
      { owners[it] },
      { name, generation -> credited += "$name:$generation" },
    )

  private fun owner(name: String) = object : DordaRenRootOwner {
    override val instanceName = name
    // Each owner accepts only the generation under its own name.
    override fun boundTo(generations: Map<String, Long>) = generations.filterKeys { it == name }
  }

  @Test
  fun heldRootsAreCreditedToTheirOwnerOrToMainOnce() {
    val owners = mutableMapOf(1 to owner("side"), 2 to owner("main"))
    val held = heldContent(owners)
    held.hold(1, mapOf("main" to 5, "side" to 7))
    // The later "side:7" result shows this second hold of root 1 does not replace the first.
    held.hold(1, mapOf("side" to 8))
    held.hold(2, mapOf("main" to 3))
    // Root 3 has no owner yet, so it waits until its hold expires.
    held.hold(3, mapOf("main" to 4))
    // Registered off the main thread, the pass waits for the main thread.
    Thread { held.runtimeRegistered() }.apply { start() }.join()
    assertEquals(emptyList<String>(), credited)
    mainLooper.idle()
    // Root 1 goes to side only, because boundTo dropped main:5. Root 2 goes to main.
    assertEquals(listOf("side:7", "main:3"), credited)
    mainLooper.idleFor(Duration.ofMillis(DordaRenHeldContent.HOLD_MS))
    // After HOLD_MS the unowned root 3 is credited to main.
    assertEquals(listOf("side:7", "main:3", "main:4"), credited)
    // Root 3 was credited to main when it expired, so main's registration credits nothing more.
    owners[3] = owner("main")
    held.runtimeRegistered()
    assertEquals(3, credited.size)
  }

  @Test
  fun anEvictedRootIsCreditedToMain() {
    val held = heldContent(emptyMap())
    // Tags 0 to 1024 make 1025 holds, and only root 0, the first, is expected to be evicted and
    // credited to main, with no looper idling.
    for (rootTag in 0..1024) held.hold(rootTag, mapOf("main" to rootTag.toLong()))
    assertEquals(listOf("main:0"), credited)
  }

  /**
   * A single instance per process, shared by every test, hence freshConfiguration.
   */
  private val configuration = MainInstanceConfiguration.shared
  private val warnings = mutableListOf<String>()

  /** The configuration is one per process: forget earlier claims and values first. */
  private fun freshConfiguration() {
    configuration.logWarning = { warnings += it }
    // This reset may itself warn, which is why the warnings are cleared last.
    configuration.warnIfLegacyWriteOverrides("reset", mapOf("channel" to null, "fingerprintHash" to null, "publicKey" to null))
    // The internal fields are written directly so that the setters' warning is skipped.
    DordaRenConfig.recordedChannel = null
    DordaRenConfig.recordedFingerprintHash = null
    DordaRenConfig.recordedPublicKey = null
    warnings.clear()
  }

  @Test
  fun claimsMustAgreeWithTheSnapshotOrTheHeldValues() {
    freshConfiguration()
    val app = RuntimeEnvironment.getApplication()
    // Sets the manifest meta-data that MainImplValues.read looks up; no public key is set, so it
    // reads as null.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
      Bundle().apply { putString("com.dordaren.CHANNEL", "beta"); putString("com.dordaren.FINGERPRINT_HASH", "f") }
    val created = configuration.snapshot(app)
    assertEquals(listOf("beta", "f", null), listOf(created.channel, created.fingerprintHash, created.publicKey))
    // An empty fingerprintHash is accepted beside the snapshot's "f".
    configuration.claim(DordaRenOptions(channel = "beta", fingerprintHash = ""))
    // A different channel, and a publicKey the built app lacks, are both refused.
    for (options in listOf(DordaRenOptions(channel = "stable"), DordaRenOptions(publicKey = "k"))) {
      assertThrows(IllegalArgumentException::class.java) { configuration.claim(options) }
    }
    DordaRenConfig.recordedChannel = "beta"
    // With null as the second argument, the claim is checked against the held DordaRenConfig
    // values, whose "beta" conflicts.
    assertThrows(IllegalArgumentException::class.java) { configuration.claim(DordaRenOptions(channel = "stable"), null) }
    // Fills the held null publicKey with "k" and leaves fingerprintHash null.
    configuration.claim(DordaRenOptions(channel = "beta", publicKey = "k"), null)
    assertEquals(listOf("beta", null, "k"), listOf(DordaRenConfig.channel, DordaRenConfig.fingerprintHash, DordaRenConfig.publicKey))
    assertTrue(warnings.isEmpty())
  }

  @Test
  fun aDirectWriteOverAClaimWarnsOnceAndHidesThePublicKey() {
    freshConfiguration()
    configuration.claim(DordaRenOptions(channel = "beta", fingerprintHash = "f", publicKey = "secret"), null)
    // Rewriting the claimed value produces no warning.
    DordaRenConfig.fingerprintHash = "f"
    DordaRenConfig.channel = ""
    DordaRenConfig.channel = "stable"
    DordaRenConfig.publicKey = "other"
    // One warning for the channel, since the "" write warns and "stable" does not, and one for the
    // publicKey.
    assertEquals(2, warnings.size)
    assertTrue(warnings[0].startsWith("DordaRenConfig.channel replaced the channel \"beta\" with none that DordaRenOptions"))
    assertTrue(warnings[1].startsWith("DordaRenConfig.publicKey replaced the publicKey that"))
    assertFalse(warnings[1].contains("secret") || warnings[1].contains("other"))
    // The setter still writes after warning.
    assertEquals("stable", DordaRenConfig.channel)
  }

  @Test
  fun theGateFollowsTheProcessAndEachActivity() {
    // What Android does at app start: the manifest's startup provider attaches ProcessLifecycleOwner.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jallabex.mobile.androidx-startup")
    assertFalse(hasStartedActivity())
    val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    assertTrue(hasStartedActivity())
    assertTrue(isActivityStarted(owner.get()))
    owner.pause().stop()
    // ProcessLifecycleOwner delays its stop by a fraction of a second, so the looper is advanced a
    // full second.
    mainLooper.idleFor(Duration.ofSeconds(1))
    assertFalse(hasStartedActivity())
    assertFalse(isActivityStarted(owner.get()))
    // A plain Activity counts as started only once its window is reported visible.
    val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
    assertFalse(isActivityStarted(plain))
    // What the window manager does when it shows the app's window; Robolectric leaves it out.
    (plain.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
    mainLooper.idle()
    assertTrue(isActivityStarted(plain))
    plain.finish()
    assertFalse(isActivityStarted(plain))
  }

  @Test
  fun theGateFindsANestedReactRootAndWatchesLayoutUntilRemoved() {
    // Created only: a ReactRootView that is measured needs React Native's native side.
    val hosting = Robolectric.buildActivity(Activity::class.java).create().get()
    assertFalse(hasReactRootView(hosting))
    hosting.setContentView(FrameLayout(hosting).apply { addView(FrameLayout(hosting).apply { addView(ReactRootView(hosting)) }) })
    assertTrue(hasReactRootView(hosting))
    val controller = Robolectric.buildActivity(Activity::class.java).setup()
    val activity = controller.get()
    var calls = 0
    // Returns a function that stops the watching.
    val remove = watchGlobalLayout(activity) { calls++ }
    activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
    controller.windowFocusChanged(false)
    mainLooper.idle()
    // The direct layout dispatch and the focus change each count once.
    assertEquals(2, calls)
    remove()
    activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
    controller.windowFocusChanged(true)
    mainLooper.idle()
    // After remove, neither event reaches the callback.
    assertEquals(2, calls)
  }

  @Test
  fun artifactEntriesMatchExactPathsAndEachLegacyPredicateInItsPhase() {
    // The exact path matches in both phases. The first predicate applies only at launch and the
    // second only at install.
    val entry = ArtifactEntry("index.android.bundle", { it == "main.jsbundle" }, { it.endsWith(".hbc") })
    assertTrue(entry.matchesLaunch("index.android.bundle") && entry.matchesInstall("index.android.bundle"))
    assertTrue(entry.matchesLaunch("main.jsbundle") && !entry.matchesInstall("main.jsbundle"))
    assertTrue(entry.matchesInstall("a.hbc") && !entry.matchesLaunch("a.hbc"))
    // With only a path, an entry matches nothing else in either phase.
    assertFalse(ArtifactEntry("a").matchesLaunch("b") || ArtifactEntry("a").matchesInstall("b"))
  }
}
