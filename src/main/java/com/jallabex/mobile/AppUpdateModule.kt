/*
 * Downloads, checks and hands to the system installer a newer APK of this app, for React Native
 * JavaScript. install validates the metadata and install permission, claims a single-flight flag,
 * then on one background thread reuses a cached APK whose size and SHA-256 already match, or
 * streams a fresh download into a partial file and renames it once verified. The archive's
 * package, version code and signers are compared with the installed app before a FileProvider URI
 * is launched.
 */
package com.jallabex.mobile

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  private val worker = Executors.newSingleThreadExecutor()
  private val busy = AtomicBoolean(false)
  // The system property lets a run point the module at another update server.
  private val baseUrl = System.getProperty("jallabex.updateBaseUrl", "https://api.updates.example/app-updates/android")

  override fun getName() = "JallaBexAppUpdate"
  /**
   * The versionCode of 3 is the same floor install enforces, so only higher codes are accepted.
   */
  override fun getConstants() = mapOf("versionCode" to 3, "baseUrl" to baseUrl)
  /**
   * Below API 26 this permission is granted when the app is installed, so only newer versions need
   * the user's per-app consent.
   */
  private fun canInstall() = Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

  @ReactMethod fun openInstallSettings(promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        // Needs FLAG_ACTIVITY_NEW_TASK because the context is not an activity; below API 26 this
        // resolves without opening anything.
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      promise.resolve(null)
    } catch (error: Exception) { promise.reject("UPDATE_SETTINGS", error) }
  }

  @ReactMethod fun install(versionCode: Int, size: Double, sha256: String, promise: Promise) {
    // size comes from JavaScript as a Double, so it must be a whole number from 1 byte to 512 MiB:
    // 1048576.0 passes, 1048576.5 fails on size % 1. The hash must be 64 lowercase hex characters,
    // matching the format matches produces.
    if (versionCode <= 3 || size < 1 || size > 512.0 * 1024 * 1024 || size % 1 != 0.0 ||
      !Regex("[a-f0-9]{64}").matches(sha256)
    ) {
      promise.reject("UPDATE_METADATA", "Invalid APK update metadata.")
      return
    }
    if (!canInstall()) {
      promise.reject("UPDATE_PERMISSION", "Allow jallaBex to install apps in Android Settings.")
      return
    }
    // Only one caller wins the flag; it is cleared in the finally block whether the run succeeds
    // or fails.
    if (!busy.compareAndSet(false, true)) {
      promise.reject("UPDATE_BUSY", "An APK download is already in progress.")
      return
    }
    worker.execute {
      val directory = File(context.cacheDir, "app-updates")
      val partial = File(directory, "jallabex-$versionCode.part")
      val apk = File(directory, "jallabex-$versionCode.apk")
      try {
        directory.mkdirs()
        // Drop leftovers from earlier updates, keeping only the target APK.
        directory.listFiles()?.filter { it != apk }?.forEach { it.delete() }
        // A stored APK with the right length and digest is reused without network access;
        // otherwise only a fully verified partial file is renamed to the final name.
        if (!verifiedFile(apk, size.toLong(), sha256)) {
          download(versionCode, partial, size.toLong(), sha256)
          if (!partial.renameTo(apk)) throw IOException("Could not store the verified APK.")
        }
        // Runs for reused files as well, so installation never starts before the package checks
        // pass.
        verifyPackage(apk, versionCode)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.app-updates", apk)
        val installIntent = Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(installIntent)
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("UPDATE_INSTALL", error)
      } finally {
        // Removes truncated or rejected downloads; after a successful rename the partial file no
        // longer exists.
        partial.delete()
        busy.set(false)
      }
    }
  }

  private fun verifiedFile(file: File, size: Long, hash: String): Boolean {
    if (!file.isFile || file.length() != size) return false
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { stream ->
      val bytes = ByteArray(65_536)
      while (true) {
        val count = stream.read(bytes)
        if (count < 0) break
        digest.update(bytes, 0, count)
      }
    }
    return digest.matches(hash)
  }

  private fun download(versionCode: Int, output: File, size: Long, hash: String) {
    val connection = URL("$baseUrl/jallabex-$versionCode.apk").openConnection() as HttpURLConnection
    try {
      // Redirects are not followed, so a 3xx answer fails the status check below.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 15_000
      connection.readTimeout = 30_000
      if (connection.responseCode != 200) throw IOException("The server could not provide this APK.")
      val digest = MessageDigest.getInstance("SHA-256")
      var downloaded = 0L
      connection.inputStream.buffered().use { input ->
        output.outputStream().buffered().use { output ->
          val bytes = ByteArray(65_536)
          while (true) {
            val count = input.read(bytes)
            if (count < 0) break
            downloaded += count
            // Aborts as soon as the running total passes the expected size: with size 1000, a
            // first 1024-byte chunk throws before anything is written.
            if (downloaded > size) throw IOException("The APK is larger than expected.")
            digest.update(bytes, 0, count)
            output.write(bytes, 0, count)
          }
        }
      }
      if (downloaded != size || !digest.matches(hash)) throw IOException("The APK download failed its integrity check.")
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Formats each byte as two lowercase hex digits; calling digest() also resets the MessageDigest.
   */
  private fun MessageDigest.matches(hash: String) = digest().joinToString("") { "%02x".format(it) } == hash

  // The archive must be this app, at the expected version, signed by the same certificates as the installed app.
  private fun verifyPackage(apk: File, versionCode: Int) {
    val manager = context.packageManager
    val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    val installed = manager.getPackageInfo(context.packageName, flags)
    val archive = manager.getPackageArchiveInfo(apk.path, flags) ?: throw IOException("The downloaded file is not a valid APK.")
    // Signers are compared as sets, so order is ignored, and a null or empty list on either side
    // fails.
    val installedSigners = if (Build.VERSION.SDK_INT >= 28) installed.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") installed.signatures
    val archiveSigners = if (Build.VERSION.SDK_INT >= 28) archive.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") archive.signatures
    if (archive.packageName != context.packageName ||
      PackageInfoCompat.getLongVersionCode(archive) != versionCode.toLong() ||
      installedSigners.isNullOrEmpty() ||
      archiveSigners.isNullOrEmpty() ||
      installedSigners.toSet() != archiveSigners.toSet()
    ) {
      throw IOException("The APK version, package, or signing certificate does not match jallaBex.")
    }
  }

  /**
   * shutdown stops new tasks; a download already running continues to its end.
   */
  override fun invalidate() { worker.shutdown(); super.invalidate() }
}
