/*
 * Holds the HTTP side of an update check: the request and response that an UpdateCheckTransport
 * carries, the two exceptions a failed exchange raises, and the small helpers that build URLs,
 * headers and JSON payloads the way the JavaScript side does (encodeURIComponent, String.trim,
 * lower-cased header names, JSON null kept as a value).
 */
package com.dordaren

import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** One GET of a catalog or artifact; [phase] says which, and becomes the event's "resource". */
class UpdateCheckRequest(
  val url: String,
  val headers: Map<String, String>,
  val timeoutMillis: Long,
  val phase: String = "catalog",
)

class UpdateCheckResponse(
  val status: Int,
  val statusText: String,
  val headers: Map<String, String>,
  val body: String?,
) {
  /** HTTP header names are case-insensitive, so the lookup is too. */
  fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}

/** Supplied by the library's caller; it performs the request and returns any status it got. */
interface UpdateCheckTransport {
  fun get(request: UpdateCheckRequest): UpdateCheckResponse
}

/** A response had a status other than the one the protocol expects. */
class UpdateHttpException(val status: Int, statusText: String) :
  Exception("Request failed with HTTP $status${if (statusText.isEmpty()) "" else " $statusText"}")

/** A response arrived but its body breaks the protocol. */
class InvalidUpdateResponseException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Encodes like JavaScript's encodeURIComponent: only A-Z a-z 0-9 - _ . ! ~ * ' ( ) stay as they are. */
fun encodeURIComponent(value: String): String =
  URLEncoder.encode(value, Charsets.UTF_8)
    .replace("+", "%20")
    .replace("%21", "!")
    .replace("%27", "'")
    .replace("%28", "(")
    .replace("%29", ")")
    .replace("%7E", "~")

/** Trims what JavaScript's String.prototype.trim trims: Unicode spaces, line terminators and the BOM. */
fun String.trimJsWhitespace(): String = trim { it == '\uFEFF' || it.isWhitespace() && it !in '\u001C'..'\u001F' }

/** The headers as sent: names lower-cased, so a later name that differs only in case wins. */
fun effectiveHeaders(headers: Map<String, String>): Map<String, String> =
  headers.entries.associate { it.key.lowercase() to it.value }

/** Unlike put, keeps the key when the value is null, as JSON null. */
fun JSONObject.putNullable(key: String, value: String?) {
  put(key, value ?: JSONObject.NULL)
}

/** Requires an absolute HTTP(S) URL with a host. */
fun requireValidBaseURL(baseURL: String) {
  val url =
    try {
      URL(baseURL)
    } catch (ignored: MalformedURLException) {
      null
    }
  require(url != null && url.protocol in setOf("http", "https") && !url.host.isNullOrEmpty()) {
    "baseURL must be an absolute HTTP(S) URL: $baseURL"
  }
}
