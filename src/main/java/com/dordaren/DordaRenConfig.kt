/*
 * Holds the main instance's channel, fingerprintHash and publicKey as three sources know them:
 * DordaRenOptions asks for them, MainImplValues reads what the app was built with from its
 * manifest meta-data, and DordaRenConfig keeps the values in force. A direct write to one of
 * DordaRenConfig's values goes through MainInstanceConfiguration's override warning first.
 */
package com.dordaren

import android.content.Context
import android.content.pm.PackageManager

class DordaRenOptions(
  val channel: String? = null,
  val fingerprintHash: String? = null,
  val publicKey: String? = null,
)

class MainImplValues(
  val channel: String?,
  val fingerprintHash: String?,
  val publicKey: String?,
) {
  companion object {
    fun read(context: Context): MainImplValues {
      val metaData =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
      return MainImplValues(
        metaData?.getString("com.dordaren.CHANNEL"),
        metaData?.getString("com.dordaren.FINGERPRINT_HASH"),
        metaData?.getString("com.dordaren.PUBLIC_KEY"),
      )
    }
  }
}

object DordaRenConfig {
  @Volatile internal var recordedChannel: String? = null
  @Volatile internal var recordedFingerprintHash: String? = null
  @Volatile internal var recordedPublicKey: String? = null

  var channel: String?
    get() = recordedChannel
    set(value) {
      warn("channel", value)
      recordedChannel = value
    }

  var fingerprintHash: String?
    get() = recordedFingerprintHash
    set(value) {
      warn("fingerprintHash", value)
      recordedFingerprintHash = value
    }

  var publicKey: String?
    get() = recordedPublicKey
    set(value) {
      warn("publicKey", value)
      recordedPublicKey = value
    }

  private fun warn(name: String, value: String?) =
    MainInstanceConfiguration.shared.warnIfLegacyWriteOverrides("DordaRenConfig.$name", mapOf(name to value))
}
