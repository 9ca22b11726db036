/*
 * Adds named JSON event payloads, optionally with a cohort, and removes them by name.
 */
package com.dordaren

import org.json.JSONException
import org.json.JSONObject

interface UpdateEventSink {
  @Throws(JSONException::class)
  fun add(name: String, payload: JSONObject, cohort: String? = null)

  fun remove(name: String)
}
