/*
 * Holds the types that the host app supplies: the main-thread scheduler and root owners that
 * DordaRenHeldContent is given, and the types that only BundleStorageService's signatures name,
 * which its implementation defines the content of.
 */
package com.dordaren

/** The app's main thread. */
interface DordaRenMainThread {
  fun post(block: () -> Unit)

  fun postDelayed(block: () -> Unit, delayMillis: Long)

  fun isCurrent(): Boolean
}

/** The registered runtime that covers a root tag. */
interface DordaRenRootOwner {
  val instanceName: String

  /** The generations, by instance name, that this owner accepts for a held root. */
  fun boundTo(generations: Map<String, Long>): Map<String, Long>
}

interface CrashedHistory

interface ArtifactFileResolver

interface UpdateProgressPayload

interface PendingCrashRecovery

interface LaunchSelection
