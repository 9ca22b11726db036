/*
 * Keeps queued update events in the host's key-value storage until the JavaScript side drains
 * them. Each key holds a JSON array of {"name", "payload"} objects; the key is built from app
 * version, minimum bundle id and cohort, so events of another build or cohort are never mixed in.
 */
package com.dordaren

import org.json.JSONArray
import org.json.JSONObject

class NativeUpdateEventQueue(
  private val getItem: (key: String) -> String?,
  private val setItem: (key: String, value: String?) -> Unit,
  /** Read at every add and remove, so a changed cohort takes effect at once. */
  private val defaultKey: () -> String,
) {
  /** Appends to [key], or to the default key when it is null. */
  @Synchronized
  fun add(name: String, payload: JSONObject, key: String?) {
    val target = key ?: defaultKey()
    val events = read(target)
    events.put(JSONObject().put("name", name).put("payload", payload))
    setItem(target, events.toString())
  }

  /** Drops every queued event of that name under the default key; an emptied key is cleared. */
  @Synchronized
  fun remove(name: String) {
    val target = defaultKey()
    val events = read(target)
    val kept = JSONArray()
    for (index in 0 until events.length()) {
      val event = events.getJSONObject(index)
      if (event.optString("name") != name) kept.put(event)
    }
    if (kept.length() != events.length()) setItem(target, if (kept.length() == 0) null else kept.toString())
  }

  private fun read(key: String): JSONArray = getItem(key)?.let { JSONArray(it) } ?: JSONArray()

  companion object {
    fun buildOf(appVersion: String, minBundleId: String, subKey: String): String =
      "DordaRenEvents:" + JSONArray().put(appVersion).put(minBundleId).put(subKey)
  }
}
