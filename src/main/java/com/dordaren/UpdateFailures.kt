/*
 * Holds how a failed check or install is classified and reported: the stage, reason and resource
 * of an UpdateFailure, the transport kind of a network failure (read off the IOException's type),
 * the user info an onUpdateError event carries, and the exceptions that carry a classification of
 * their own or none at all.
 */
package com.dordaren

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

enum class UpdateFailureStage { CHECK, DOWNLOAD }

enum class UpdateFailureReason { HTTP, INVALID_RESPONSE, NETWORK, UNKNOWN }

enum class UpdateFailureResource { CATALOG, ARTIFACT }

enum class UpdateNetworkKind { TIMEOUT, DNS, CONNECTION, TLS, OTHER }

/** The kind of a network failure, and the updater runtime that met it. */
class UpdateNetworkTransport(val kind: UpdateNetworkKind, val runtime: String)

class UpdateFailure(
  val stage: UpdateFailureStage,
  val reason: UpdateFailureReason,
  val resource: UpdateFailureResource,
  val status: Int? = null,
  val network: UpdateNetworkTransport? = null,
) {
  /** The onUpdateError fields; absent values are left out rather than sent as null. */
  fun toUserInfo(): Map<String, Any> =
    buildMap {
      put("stage", stage.name)
      put("reason", reason.name)
      put("resource", resource.name)
      status?.let { put("status", it) }
      network?.let {
        put("network", it.kind.name)
        put("runtime", it.runtime)
      }
    }

  companion object {
    /** The runtime is read only here, when a network failure is classified. */
    fun transportOf(error: IOException, runtime: () -> String): UpdateNetworkTransport {
      val kind =
        when (error) {
          is SocketTimeoutException -> UpdateNetworkKind.TIMEOUT
          is UnknownHostException -> UpdateNetworkKind.DNS
          is SSLException -> UpdateNetworkKind.TLS
          is ConnectException, is NoRouteToHostException, is SocketException -> UpdateNetworkKind.CONNECTION
          else -> UpdateNetworkKind.OTHER
        }
      return UpdateNetworkTransport(kind, runtime())
    }
  }
}

/** Thrown by the caller's updater with its own classification, which the checker reports as is. */
open class DordaRenException(val failure: UpdateFailure, message: String, cause: Throwable? = null) :
  Exception(message, cause)

/** The catalog a descriptor came from is no longer the accepted one; reported to no one. */
class StaleReleaseCatalogException : Exception("The release catalog is no longer current")

/** The release selection changed while the operation waited; reported to no one. */
class StaleReleaseSelectionException : Exception("The release selection is no longer current")
