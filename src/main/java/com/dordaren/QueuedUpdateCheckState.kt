/*
 * Turns a key-value storage pair into an UpdateEventSink. Adds and removes go through one
 * NativeUpdateEventQueue, and each sub-key is combined with appVersion and minBundleId first.
 */
package com.dordaren

import org.json.JSONObject

interface QueuedUpdateCheckState : UpdateCheckState {
  fun getStorageItem(key: String): String?
  fun setStorageItem(key: String, value: String?)

  override fun eventSink(cohort: () -> String): UpdateEventSink {
    val queue = NativeUpdateEventQueue(
      ::getStorageItem,
      ::setStorageItem,
      { storageKey(cohort()) },
    )
    return object : UpdateEventSink {
      override fun add(name: String, payload: JSONObject, cohort: String?) {
        // A null cohort is passed to the queue as null rather than being combined.
        queue.add(name, payload, cohort?.let { storageKey(it) })
      }

      override fun remove(name: String) {
        queue.remove(name)
      }
    }
  }

  private fun storageKey(subKey: String): String =
    NativeUpdateEventQueue.buildOf(appVersion, minBundleId, subKey)
}
