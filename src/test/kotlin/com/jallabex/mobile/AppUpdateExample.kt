/*
 * Example: plays React Native on Android for the JallaBexAppUpdate module, under Robolectric, and
 * no more. It serves the signed test APK that the build makes (versionCode 4) from the stub update
 * server, calls install through AppUpdatePackage as the host would, and prints the promise's
 * outcome and the intent handed to the installer; then it makes one harmless mistake (an
 * upper-case hash) and prints the rejection. AppUpdateHost and RecordingPromise are the host's
 * parts, which the tests use too.
 * Run: mvn -B test -Dtest=AppUpdateExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.jallabex.mobile

import android.app.Application
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileInputStream
import java.io.FileDescriptor
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MappedFileShadow::class, ParsedSigningInfoShadow::class])
class AppUpdateExample {
  @Test
  fun run() {
    val folder = AppUpdateHost.serveTestApk()
    UpdateServer(folder).use { server ->
      val module = AppUpdateHost.module(server.baseUrl)
      println("constants: ${module.constants}")
      val apk = File(folder, "jallabex-4.apk")
      val promise = RecordingPromise()
      module.install(4, apk.length().toDouble(), AppUpdateHost.sha256(apk), promise)
      println("install: ${promise.await()}")
      val intent = shadowOf(AppUpdateHost.app).nextStartedActivity
      println("installer intent: ${intent.action} ${intent.data} ${intent.type} flags=0x${Integer.toHexString(intent.flags)}")
      val mistake = RecordingPromise()
      module.install(4, apk.length().toDouble(), AppUpdateHost.sha256(apk).uppercase(), mistake)
      println("upper-case hash: ${mistake.await()}")
    }
  }
}

/** The host's part: the React context, the installed app's signers and the install permission. */
object AppUpdateHost {
  val app: Application get() = RuntimeEnvironment.getApplication()

  /** A folder holding the signed test APK as the server names it. */
  fun serveTestApk(): File {
    val folder = kotlin.io.path.createTempDirectory("apk-server").toFile()
    File(System.getProperty("test.apk")).copyTo(File(folder, "jallabex-4.apk"))
    return folder
  }

  fun module(baseUrl: String, canInstall: Boolean = true): AppUpdateModule {
    System.setProperty("jallabex.updateBaseUrl", baseUrl)
    // FileProvider caches its roots per authority, while each test gets a new cache dir.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    val keyStore = KeyStore.getInstance("PKCS12").apply {
      FileInputStream(System.getProperty("test.keystore")).use { load(it, "android".toCharArray()) }
    }
    val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
    shadowOf(signingInfo).setSignatures(arrayOf(Signature(keyStore.getCertificate("k").encoded)))
    val packageManager = shadowOf(app.packageManager)
    packageManager.getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
    packageManager.setCanRequestPackageInstalls(canInstall)
    return AppUpdatePackage().createNativeModules(BridgeReactContext(app)).single() as AppUpdateModule
  }

  fun sha256(file: File): String = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}

/** The JavaScript side of a promise: records how it settled. */
class RecordingPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var outcome: String? = null
    private set

  /** "resolved", or the rejection's code and message. */
  fun await(): String? {
    settled.await(20, TimeUnit.SECONDS)
    return outcome
  }

  private fun settle(result: String) {
    outcome = result
    settled.countDown()
  }

  private fun fail(code: String?, message: String?, error: Throwable?) = settle("$code: ${message ?: error?.message}")

  override fun resolve(value: Any?) = settle("resolved")
  override fun reject(code: String, message: String?) = fail(code, message, null)
  override fun reject(code: String, throwable: Throwable?) = fail(code, null, throwable)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message, throwable)
  override fun reject(throwable: Throwable) = fail(null, null, throwable)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, null, throwable)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, null, throwable)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message, null)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message, throwable)
  @Deprecated("React Native deprecates it") override fun reject(message: String) = fail(null, message, null)
}

/** Reads the APK with a positional FileChannel read where Android maps it into memory, which a JVM refuses. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class MappedFileShadow {
  @RealObject lateinit var real: Any

  @Implementation
  fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
    fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)
    val buffer = ByteBuffer.allocate(size)
    val channel = FileInputStream(field("mFd") as FileDescriptor).channel
    while (buffer.hasRemaining()) {
      if (channel.read(buffer, field("mFilePosition") as Long + offset + buffer.position()) < 0) break
    }
    buffer.flip()
    val consume = Class.forName("android.util.apk.DataDigester", false, digester.javaClass.classLoader)
      .getDeclaredMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
    consume.invoke(digester, buffer)
  }
}

/** Falls back to the parsed archive's signatures, which Robolectric's SigningInfo does not report. */
@Implements(SigningInfo::class)
class ParsedSigningInfoShadow : ShadowSigningInfo() {
  @RealObject lateinit var real: SigningInfo

  @Implementation
  public override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: real.signingDetails?.signatures
}
