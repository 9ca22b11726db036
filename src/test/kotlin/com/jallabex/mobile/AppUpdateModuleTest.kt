/*
 * Drives the module the way the host would: each test builds it through AppUpdateHost.module,
 * pointed at a stub UpdateServer or at an address that gets no answer, then settles a
 * RecordingPromise through install or openInstallSettings and checks the outcome string. Tests
 * also check which paths the server was asked for, which activity intent was started and what the
 * app-updates cache folder holds. The cache folder and the application's started-activity queue
 * are shared within a test, so tests read the queue with nextStartedActivity.
 */
package com.jallabex.mobile

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MappedFileShadow::class, ParsedSigningInfoShadow::class])
class AppUpdateModuleTest {
  private val app = AppUpdateHost.app
  private val testApk = File(System.getProperty("test.apk"))
  private val hash = AppUpdateHost.sha256(testApk)
  /**
   * Folder where the module keeps downloaded APKs; tests check it holds only the current APK, or
   * nothing after a failure.
   */
  private val cached = File(app.cacheDir, "app-updates")

  /**
   * Blocks for at most 20 seconds in await, so a promise that never settles gives null. The
   * defaults describe the test APK exactly: versionCode 4, its byte length and its lower-case hex
   * SHA-256.
   */
  private fun install(module: AppUpdateModule, versionCode: Int = 4, size: Double = testApk.length().toDouble(), sha256: String = hash) =
    RecordingPromise().also { module.install(versionCode, size, sha256, it) }.await()

  /** Serves [apk] under the name the module asks for. */
  private fun serve(apk: ByteArray, versionCode: Int = 4) =
    UpdateServer(kotlin.io.path.createTempDirectory().toFile().also { File(it, "jallabex-$versionCode.apk").writeBytes(apk) })

  @Test
  fun packageGivesTheModuleWithItsConstants() {
    // Port 1 on loopback is used where no request should ever be made.
    val module = AppUpdateHost.module("http://127.0.0.1:1")
    assertEquals("JallaBexAppUpdate", module.name)
    // The installed app reports versionCode 3, which is why metadata asking for version 3 is
    // rejected below.
    assertEquals(mapOf("versionCode" to 3, "baseUrl" to "http://127.0.0.1:1"), module.constants)
  }

  @Test
  fun openInstallSettingsStartsTheUnknownSourcesScreen() {
    val promise = RecordingPromise()
    AppUpdateHost.module("http://127.0.0.1:1").openInstallSettings(promise)
    assertEquals("resolved", promise.await())
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:com.jallabex.mobile", intent.dataString)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun installDownloadsVerifiesAndStartsTheInstaller() {
    serve(testApk.readBytes()).use { server ->
      assertEquals("resolved", install(AppUpdateHost.module(server.baseUrl)))
      // Exactly one download, named after the requested version.
      assertEquals(listOf("/jallabex-4.apk"), server.requests.map { it.path })
    }
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The APK reaches the installer as a FileProvider content URI, not a file path.
    assertEquals("content://com.jallabex.mobile.app-updates/app_updates/jallabex-4.apk", intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    assertEquals(listOf("jallabex-4.apk"), cached.list()!!.toList())
  }

  @Test
  fun aCachedApkWithTheRightLengthAndHashIsReusedWithoutARequest() {
    cached.mkdirs()
    testApk.copyTo(File(cached, "jallabex-4.apk"))
    File(cached, "jallabex-3.apk").writeText("old")
    // Any request would get a 404, because only a version-99 file is served; the test expects no
    // request at all.
    serve(ByteArray(0), versionCode = 99).use { server ->
      assertEquals("resolved", install(AppUpdateHost.module(server.baseUrl)))
      assertTrue(server.requests.isEmpty())
    }
    // The stale version-3 APK is gone after the install.
    assertEquals(listOf("jallabex-4.apk"), cached.list()!!.toList())
  }

  @Test
  fun badMetadataIsRejectedBeforeAnyWork() {
    val module = AppUpdateHost.module("http://127.0.0.1:1")
    val size = testApk.length().toDouble()
    // Each triple breaks one rule: version not above 3, zero size, fractional size, more than 512
    // MiB, upper-case hex, and a hash one character short.
    for ((versionCode, badSize, sha256) in listOf(
      Triple(3, size, hash),
      Triple(4, 0.0, hash),
      Triple(4, size + 0.5, hash),
      Triple(4, 512.0 * 1024 * 1024 + 1, hash),
      Triple(4, size, hash.uppercase()),
      Triple(4, size, hash.drop(1)),
    )) {
      assertEquals("UPDATE_METADATA: Invalid APK update metadata.", install(module, versionCode, badSize, sha256))
    }
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun installNeedsThePermissionToInstallPackages() {
    val module = AppUpdateHost.module("http://127.0.0.1:1", canInstall = false)
    assertEquals("UPDATE_PERMISSION: Allow jallaBex to install apps in Android Settings.", install(module))
  }

  @Test
  fun aSecondInstallIsBusyWhileTheFirstRuns() {
    // The server accepts connections but never answers until it is closed.
    val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    // Backlog 1 with no accept: the first install hangs on the connection, so the second call
    // finds it busy.
    val module = AppUpdateHost.module("http://127.0.0.1:${silent.localPort}")
    val first = RecordingPromise()
    module.install(4, testApk.length().toDouble(), hash, first)
    assertEquals("UPDATE_BUSY: An APK download is already in progress.", install(module))
    // Closing the socket ends the hung download, so the first promise fails with UPDATE_INSTALL.
    silent.close()
    assertTrue(first.await()!!.startsWith("UPDATE_INSTALL"))
  }

  @Test
  fun aDownloadThatFailsItsChecksIsRejectedAndLeavesNoFile() {
    val good = testApk.readBytes()
    // Same length, last byte changed, so only the hash check can catch it.
    val different = good.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
    for ((served, message) in listOf(
      good + 1 to "The APK is larger than expected.",
      good.copyOf(good.size - 1) to "The APK download failed its integrity check.",
      different to "The APK download failed its integrity check.",
    )) {
      serve(served).use { assertEquals("UPDATE_INSTALL: $message", install(AppUpdateHost.module(it.baseUrl))) }
      // The promise settles before the module's finally block deletes the partial file.
      repeat(50) { if (cached.list()!!.isNotEmpty()) Thread.sleep(100) }
      assertEquals(0, cached.list()!!.size)
    }
    // Only version 5 is served while version 4 is requested, so the server answers 404.
    serve(good, versionCode = 5).use {
      assertEquals("UPDATE_INSTALL: The server could not provide this APK.", install(AppUpdateHost.module(it.baseUrl)))
    }
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun theArchiveMustMatchTheRequestedVersionAndTheInstalledSigners() {
    val mismatch = "UPDATE_INSTALL: The APK version, package, or signing certificate does not match jallaBex."
    // The version-4 APK served under the version-5 name fails the version check.
    serve(testApk.readBytes(), versionCode = 5).use { assertEquals(mismatch, install(AppUpdateHost.module(it.baseUrl), versionCode = 5)) }
    serve(testApk.readBytes()).use { server ->
      val module = AppUpdateHost.module(server.baseUrl)
      // Replaces the installed signers after the module is built with a certificate the APK was
      // not signed with.
      val otherSigner = Shadow.newInstanceOf(SigningInfo::class.java)
      shadowOf(otherSigner).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3))))
      shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = otherSigner
      assertEquals(mismatch, install(module))
    }
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
