/*
 * Checks a release catalog for a hot update and stages the selected bundle, with every check,
 * install and channel reset taking turns on one mutex. checkForUpdate holds the mutex while check
 * resolves the app version, bundle, channel and cohort. checkReleaseCatalog then fetches and
 * validates the scoped catalog, picks a release through ReleaseSelector and returns a
 * DordaRenUpdate whose callback runs updateBundle. updateBundle either joins a running Staging
 * with the same targetKey or locks the mutex and starts a background job; that job runs install
 * and releases the mutex when it ends. Each step queues onUpdateCheck, onHttpResponse,
 * onBundleDownloaded or onUpdateError events, tagged with the channel and cohort of the running
 * request.
 */
package com.dordaren

import android.util.Log
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/// Native Android update-check core.
///
/// Checks are serialized through one mutex. Identical install work for the
/// same target is shared, and download progress is reported to each
/// concurrent consumer.
internal class NativeUpdateChecker(
    private val state: UpdateCheckState,
    private val transport: UpdateCheckTransport,
    private val stagingScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
  // Serializes checks and commits. A started staging job keeps it until the
  // job finishes.
  private val mutex = Mutex()
  /**
   * The staging job now running, guarded by inFlightLock. updateBundle reads it so that a second
   * caller with the same targetKey joins the job instead of starting another. The job clears it
   * when it ends, but only if it still points at that job.
   */
  private var inFlight: Staging? = null
  /**
   * Guards inFlight. The staging job also releases the mutex inside this lock, so a caller that
   * reads inFlight under the lock sees either a job that still holds the mutex or null.
   */
  private val inFlightLock = Any()

  // Target key of the last staging this process committed.
  @Volatile private var lastCommittedTargetKey: String? = null

  // Target key of the last successful leave of a switched channel.
  @Volatile private var lastLeftTargetKey: String? = null

  // Channel and cohort of the request currently running, read by the event
  // sink and the HTTP response events.
  @Volatile private var requestChannel: String? = null

  /**
   * Cohort of the running request. Until a check sets it, the event sink falls back to
   * state.cohort.
   */
  @Volatile private var requestCohort: String? = null
  /**
   * The cohort provider is read each time an event is queued, not once. The sink can be null, so
   * every add and remove is a safe call, and events are dropped when there is no sink.
   */
  private val events = state.eventSink { requestCohort ?: state.cohort }
  /**
   * Wraps the transport so that every catalog or artifact request made through catalogClient is
   * queued as an onHttpResponse event once get returns. A get that throws records nothing.
   */
  private val recordingTransport =
      object : UpdateCheckTransport {
        override fun get(request: UpdateCheckRequest): UpdateCheckResponse {
          val response = transport.get(request)
          queueHttpResponse(request, response)
          return response
        }
      }
  /**
   * Built on recordingTransport rather than the raw transport, so its requests show up as events.
   */
  private val catalogClient = ReleaseCatalogClient(state, recordingTransport)

  /// Resets the switched Release Channel through the same operation gate used by
  /// checks and downloads.
  suspend fun resetChannel(reset: suspend () -> Boolean): Boolean = whenIdle {
    // Runs with the mutex held and after lastCommittedTargetKey is cleared. A later updateBundle
    // for a target committed before the reset therefore stages again instead of taking the
    // already-committed shortcut.
    reset()
  }

  /// Runs a native updater operation only while no check or install owns the
  /// shared updater state. Clears the last committed target first.
  suspend fun <T> whenIdle(block: suspend () -> T): T {
    // Suspends until any check or staging job lets go of the mutex; a staging job keeps it until
    // it ends.
    mutex.withLock {
      // The block may change updater state, so the record of the last committed target is dropped
      // before it runs.
      lastCommittedTargetKey = null
      return block()
    }
  }

  /// Checks for an update and returns the available descriptor, or null when
  /// up to date. Serialized so only one check runs at a time.
  suspend fun checkForUpdate(options: NativeCheckRequest): DordaRenUpdate? =
      mutex.withLock {
        // The SelectedUpdate stays captured in the update's callback; the caller gets only the
        // descriptor, or null when check found nothing.
        check(options)
      }?.update

  /**
   * Installs the target of a descriptor from checkReleaseCatalog and returns whether it was
   * committed. If the selection was already staged, no job for this target is running, and the
   * guard is still current, it returns true without locking. Otherwise it joins a running job for
   * the same targetKey or starts one, then awaits that job's outcome.
   */
  private suspend fun updateBundle(
      expected: DordaRenUpdate,
      selection: SelectedUpdate,
      onProgress: ((Double) -> Unit)?,
  ): Boolean {
    // Join only an in-flight staging of the exact target.
    val joined = synchronized(inFlightLock) { inFlight?.takeIf { it.update.targetKey == expected.targetKey } }
    // This fast path reads state without the mutex, so an accepted-since-staging check is enough
    // to answer true.
    if (joined == null &&
        selection.staged &&
        state.isReleaseSelectionCurrent(selection.guard)) {
      return true
    }
    val join: Staging =
        joined
            ?: run {
              // Released here on the early paths, otherwise by the staging job.
              mutex.lock()
              // The target was staged before, or this process committed the same targetKey and no
              // whenIdle has run since. Nothing is installed again; the guard is only checked once
              // more while the mutex is held.
              if (selection.staged || lastCommittedTargetKey == expected.targetKey) {
                val current =
                    try {
                      state.isReleaseSelectionCurrent(selection.guard)
                    } finally {
                      // The unlock sits in finally so that a throwing state call still frees the
                      // gate.
                      mutex.unlock()
                    }
                if (!current) {
                  // The descriptor no longer matches the accepted catalog, so a true result would
                  // be wrong.
                  throw StaleReleaseCatalogException()
                }
                selection.staged = true
                return true
              }
              try {
                // When startStaging returns, the job owns the mutex. If it throws, the lock is
                // released here instead.
                startStaging(expected, selection, onProgress)
              } catch (error: Throwable) {
                mutex.unlock()
                throw error
              }
            }
    // A joining caller subscribes only after the job has started, so it gets progress from that
    // point on. The starter's callback was added before the job started.
    if (joined != null && onProgress != null) join.progress.add(onProgress)
    try {
      // await rethrows the job's failure to every waiter. Cancelling one waiter ends only its
      // await; the job runs in stagingScope and keeps going for the others.
      val caughtUp = join.result.await().committed
      if (caughtUp) selection.staged = true
      return caughtUp
    } finally {
      // The callback is removed in finally, so a waiter that failed or was cancelled stops getting
      // reports.
      if (onProgress != null) join.progress.remove(onProgress)
    }
  }

  /// Starts one background staging job. Must be called with [mutex] held; the
  /// job releases it when it finishes.
  private fun startStaging(
      update: DordaRenUpdate,
      selection: SelectedUpdate,
      onProgress: ((Double) -> Unit)?,
  ): Staging {
    // One fan-out is shared by the starter and every later joiner of this job.
    val progress = ProgressFanout()
    if (onProgress != null) progress.add(onProgress)
    // lateinit because the job's finally block compares inFlight with the Staging that wraps the
    // job itself, and that Staging exists only after async returns.
    lateinit var staging: Staging
    val task =
        stagingScope.async(start = CoroutineStart.LAZY) {
          try {
            val committed = install(selection, progress)
            if (committed) {
              selection.staged = true
              // Records the key so a later updateBundle for the same target skips reinstalling,
              // until whenIdle clears it.
              lastCommittedTargetKey = update.targetKey
              // Report completion once the target is committed.
              progress.report(1.0)
            }
            // A refused commit ends normally with committed = false rather than as a failure.
            StagingOutcome(committed)
          } catch (error: Exception) {
            // The rethrown error fails the Deferred, so every awaiting caller gets it.
            Log.w(TAG, "Update failed", error)
            throw error
          } finally {
            synchronized(inFlightLock) {
              // Clearing inFlight and unlocking in one synchronized block means no caller can join
              // this finished job after the mutex is free.
              if (inFlight == staging) inFlight = null
              mutex.unlock()
            }
          }
        }
    staging = Staging(update, task, progress)
    // Published before start, so a caller arriving while the job runs can find it.
    synchronized(inFlightLock) { inFlight = staging }
    task.start()
    return staging
  }

  /**
   * Requires a valid base URL and a timeout that fits in an Int. For example, 0 or 2147483648
   * fails with IllegalArgumentException. It is called inside check's try, so such failures are
   * reported as CHECK/CATALOG errors.
   */
  private fun validateOptions(options: NativeCheckRequest) {
    requireValidBaseURL(options.baseURL)
    require(options.requestTimeoutMillis in 1..Int.MAX_VALUE.toLong()) {
      "requestTimeoutMillis must be between 1 and ${Int.MAX_VALUE}"
    }
  }

  /**
   * Runs with the mutex held. It resolves the request inputs from state, runs the catalog check,
   * reports a failure before rethrowing it, and queues UNCHANGED when there is no update.
   */
  private suspend fun check(options: NativeCheckRequest): CheckedUpdate? {
    val appVersion = state.appVersion
    val currentBundleId = resolveBundleId(state.bundleId)
    val builtInBundleId = state.minBundleId
    // With allowsOlderThanBuiltIn, NIL_UUID is used as the floor in place of the built-in bundle
    // id.
    val minBundleId =
        if (options.allowsOlderThanBuiltIn) NIL_UUID else builtInBundleId
    val defaultChannel = state.defaultChannel
    val runtimeChannel = state.channel
    val isSwitched = runtimeChannel != defaultChannel
    val currentChannel = if (isSwitched) runtimeChannel else defaultChannel
    // An empty channel option counts the same as no channel.
    val explicitChannel = options.channel?.takeIf { it.isNotEmpty() }
    val targetChannel = explicitChannel ?: currentChannel
    // This call, and the two checks below, run outside the reporting try. Their failures reach the
    // caller without an onUpdateError event.
    val cohort = normalizeAndValidateCohort(state.cohort)
    if (appVersion.isNullOrEmpty()) throw IllegalStateException("Failed to get app version")
    // For example, with the runtime switched to "beta", asking for "stable" throws here. Asking
    // for "beta", or for no channel, goes on.
    if (isSwitched && explicitChannel != null && explicitChannel != currentChannel) {
      throw IllegalStateException(
          "Runtime channel is already switched to \"$currentChannel\". Call dordaRen.resetChannel() before checking \"$explicitChannel\".",
      )
    }
    // A trailing slash is trimmed from baseURL, so catalog paths join with a single slash.
    val input =
        CheckInput(
            options = options,
            baseURL = options.baseURL.trimEnd('/'),
            currentAppVersion = appVersion,
            currentBundleId = currentBundleId,
            builtInBundleId = builtInBundleId,
            minBundleId = minBundleId,
            currentChannel = currentChannel,
            isSwitched = isSwitched,
            targetChannel = targetChannel,
            explicitChannel = explicitChannel,
            cohort = cohort,
            fingerprintHash = state.fingerprintHash,
        )
    // Set before any request, so onHttpResponse events and the sink's cohort match this check.
    requestChannel = targetChannel
    requestCohort = cohort
    val checkedUpdate: CheckedUpdate? =
        try {
          validateOptions(options)
          checkReleaseCatalog(input)
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          // The error is reported with CHECK/CATALOG as the fallback classification, then rethrown
          // unchanged.
          reportUpdateError(
              error,
              classifyUpdateError(
                  error,
                  fallbackStage = UpdateFailureStage.CHECK,
                  fallbackResource = UpdateFailureResource.CATALOG,
              ),
              scope =
                  ErrorScope(
                      bundleId = currentBundleId,
                      channel = targetChannel,
                      updateStrategy = options.updateStrategy,
                  ),
          )
          throw error
        }
    // A null result covers a missing catalog and every no-update case. releaseId equals
    // previousReleaseId because nothing moved.
    if (checkedUpdate == null) {
      val releaseId = runningReleaseId(currentBundleId, currentChannel)
      queueUnchanged(
          channel = currentChannel,
          bundleId = currentBundleId,
          releaseId = releaseId,
          previousReleaseId = releaseId,
      )
    }
    return checkedUpdate
  }

  /// Records an HTTP response of the running update request as an
  /// onHttpResponse event, with the body cut to a fixed limit.
  private fun queueHttpResponse(request: UpdateCheckRequest, response: UpdateCheckResponse) {
    // A malformed URL or an empty path is recorded as "/".
    val path =
        try {
          URL(request.url).path.ifEmpty { "/" }
        } catch (ignored: MalformedURLException) {
          "/"
        }
    val body = response.body
    events
        ?.add(
            "onHttpResponse",
            JSONObject().apply {
              put("resource", request.phase)
              // Reads the channel at the moment the response arrives; the key is left out when
              // none is set.
              val channel = requestChannel
              if (channel != null) put("channel", channel)
              put("path", path)
              put("status", response.status)
              // The body is cut by characters. For example, a 5000-character body is stored as its
              // first 4096 with bodyTruncated true. A null body stays null with bodyTruncated
              // false.
              putNullable("body", body?.take(HTTP_RESPONSE_BODY_LIMIT))
              put("bodyTruncated", body != null && body.length > HTTP_RESPONSE_BODY_LIMIT)
            },
        )
  }

  /// Queue an explicit no-update result from the current catalog and updater
  /// state.
  private fun queueUnchanged(
      channel: String,
      bundleId: String,
      releaseId: String?,
      previousReleaseId: String?,
  ) {
    // Queues an UNCHANGED event that names the bundle and the before/after release ids.
    events?.add(
        "onUpdateCheck",
        JSONObject().apply {
          put("status", "UNCHANGED")
          put("channel", channel)
          put("bundleId", bundleId)
          putNullable("releaseId", releaseId)
          putNullable("previousReleaseId", previousReleaseId)
        },
    )
  }

  /**
   * Fetches the catalog for the app-version or fingerprint scope and checks that its scope
   * matches. It accepts the catalog through a guard, picks the desired release, and checks that
   * the transition is allowed. It returns null for every no-update case, or a descriptor plus the
   * SelectedUpdate needed to install it.
   */
  private suspend fun checkReleaseCatalog(input: CheckInput): CheckedUpdate? {
    val options = input.options
    val channelKey = ReleaseCatalogs.encodeChannelKey(input.targetChannel)
    val strategy = options.updateStrategy.releaseStrategy
    val canonicalVersion = ReleaseCatalogs.canonicalizeAppVersion(input.currentAppVersion)
    // The app-version strategy needs a canonical version, and the fingerprint strategy needs a
    // non-empty hash. Each fails before any request is made.
    if (strategy == ReleaseStrategy.APP_VERSION && canonicalVersion == null) {
      throw IllegalStateException("Failed to canonicalize app version")
    }
    val fingerprintHash = input.fingerprintHash
    if (strategy == ReleaseStrategy.FINGERPRINT && fingerprintHash.isNullOrEmpty()) {
      throw IllegalStateException("Fingerprint hash is required")
    }
    // The scope value is the canonical app version or the fingerprint hash.
    val (scope, scopePath, encodedVersion) =
        if (strategy == ReleaseStrategy.APP_VERSION) {
          // Both `!!` hold because of the two checks above.
          Triple(
              ReleaseCatalogScope.AppVersion(PLATFORM, channelKey),
              "app-version",
              canonicalVersion!!,
          )
        } else {
          Triple(
              ReleaseCatalogScope.Fingerprint(PLATFORM, channelKey, fingerprintHash!!),
              "fingerprint",
              fingerprintHash,
          )
        }
    // The URL is built as
    // baseURL/release-catalogs/<app-version|fingerprint>/android/<channelKey>/<encoded version or
    // hash>.
    val catalog =
        catalogClient.fetchReleaseCatalog(
            baseURL = input.baseURL,
            url = "${input.baseURL}/release-catalogs/$scopePath/$PLATFORM/$channelKey/${
                encodeURIComponent(encodedVersion)
            }",
            expectedScope = scope,
            requestHeaders = options.requestHeaders,
            requestTimeoutMillis = options.requestTimeoutMillis,
        )
    // A catalog whose scope key doesn't match the requested scope is rejected before anything is
    // recorded.
    if (catalog != null &&
        !ReleaseCatalogs.hasExpectedScope(catalog.scopeKey, scope)
    ) {
      throw InvalidUpdateResponseException("Received an invalid Release catalog")
    }
    // The recovery request is recorded after a successful fetch, even when the fetch returned no
    // catalog.
    state.recordRecoveryRequest(options)
    if (catalog == null) return null
    val crashHistory = state.crashHistory
    val activeUpdateState = state.activeUpdateState
    val activeSelection = activeUpdateState.activeSelection
    // The active selection counts only if it came from this same catalog id and scope key.
    val durableSelection =
        activeSelection?.takeIf {
          it.catalogId == catalog.catalogId && it.scopeKey == catalog.scopeKey
        }
    val explicitChannelSwitch =
        input.explicitChannel != null &&
            input.explicitChannel != input.currentChannel
    // True when the active selection carries a catalog id, scope key and generation, meaning it
    // was chosen from some catalog.
    val scopeRequestSpent =
        activeSelection?.catalogId != null &&
            activeSelection.scopeKey != null &&
            activeSelection.generation != null
    // For example, if the active selection came from another catalog or scope and no explicit
    // switch to a new channel was asked for, the transition is refused. An explicit switch to a
    // new channel lets it through.
    if (scopeRequestSpent && durableSelection == null && !explicitChannelSwitch) {
      throw IllegalStateException("Release transition rejected: UNSOLICITED_SCOPE")
    }
    // The running bundle is the context when the active selection belongs to this catalog, or when
    // there is no earlier catalog selection and no explicit switch. Otherwise selection starts
    // from the built-in bundle.
    val currentBundleForContext =
        if (durableSelection != null || !scopeRequestSpent && !explicitChannelSwitch) {
          input.currentBundleId
        } else {
          input.builtInBundleId
        }
    // The hash goes into both the guard and the targetKey, so checks with different selection
    // inputs never share a staging job.
    val selectionContextHash =
        ReleaseSelector.createSelectionContextHash(
            ReleaseSelectionContextInput(
                currentBundleId = currentBundleForContext,
                currentReleaseId = durableSelection?.releaseId,
                cohort = input.cohort,
                minBundleId = input.minBundleId,
                strategy = strategy,
                resolvedFingerprintHash = encodedVersion,
                crashHistory = crashHistory,
            ),
        )
    val guard =
        ReleaseSelectionGuard(
            catalogId = catalog.catalogId,
            scopeKey = catalog.scopeKey,
            generation = catalog.generation,
            catalogHash = catalog.catalogHash,
            channel = input.targetChannel,
            selectionContextHash = selectionContextHash,
        )
    // A refused catalog is reported as INVALID_RESPONSE through classifyUpdateError.
    if (!state.acceptReleaseCatalog(guard)) {
      throw InvalidUpdateResponseException("Rejected a stale or inconsistent Release catalog")
    }
    // A switched runtime checking its own channel got a catalog with no releases and no rollbacks,
    // so it goes back to the built-in bundle on the startup channel.
    if (input.isSwitched &&
        input.targetChannel == input.currentChannel &&
        catalog.releases.isEmpty() &&
        catalog.rollbackReleases.isEmpty()
    ) {
      return leaveSwitchedChannel(input, guard)
    }
    // The stable selection counts only if it came from the same catalog and scope.
    val stableSelection =
        activeUpdateState.stableSelection?.takeIf {
          it.catalogId == catalog.catalogId && it.scopeKey == catalog.scopeKey
        }
    // activeReleaseId comes from the first durable or stable selection whose bundle is the context
    // bundle. It is wrapped as Explicit even when it is null. A null desired release means no
    // update.
    val desired =
        ReleaseSelector.selectDesiredRelease(
            catalog = catalog,
            input =
                ReleaseSelectionInput(
                    builtInBundleId = input.builtInBundleId,
                    currentBundleId = currentBundleForContext,
                    currentReleaseId = durableSelection?.releaseId,
                    activeReleaseId =
                        listOf(durableSelection, stableSelection)
                            .firstOrNull { it?.bundleId == currentBundleForContext }
                            ?.releaseId
                            .let { RunningReleaseId.Explicit(it) },
                    minBundleId = input.minBundleId,
                    cohort = input.cohort,
                    crashHistory = crashHistory,
                    nativeCompatibilityKey = options.nativeCompatibilityKey,
                ),
        ) ?: return null
    // The built-in bundle is wanted, it is already running, and nothing other than BUILTIN is
    // active, so there is nothing to do.
    if (desired.kind == SelectionKind.BUILTIN &&
        input.currentBundleId == input.builtInBundleId &&
        (activeSelection == null || activeSelection.kind == "BUILTIN")
    ) {
      return null
    }
    val transition =
        PersistedSelection(
            kind = desired.kind.name,
            releaseId = desired.releaseId,
            bundleId = desired.bundleId,
            catalogId = catalog.catalogId,
            scopeKey = catalog.scopeKey,
            generation = catalog.generation,
            catalogHash = catalog.catalogHash,
            channel = input.targetChannel,
            selectionContextHash = selectionContextHash,
            label = desired.release?.label,
        )
    // The same selection is already active, so nothing is offered.
    if (transition.sameSelection(activeSelection)) return null
    val authorization =
        ReleaseSelector.authorizeReleaseTransition(
            activeSelection,
            transition,
            explicitChannelSwitch,
        )
    if (!authorization.authorized) {
      // EMPTY_TARGET_SCOPE counts as "no update". Any other refusal throws with the reason's name.
      if (authorization == ReleaseTransitionReason.EMPTY_TARGET_SCOPE) return null
      throw IllegalStateException("Release transition rejected: ${authorization.name}")
    }
    val release = desired.release
    // USE_BUILTIN goes back to the built-in bundle. ADOPT_RELEASE only records a new receipt,
    // because the active selection already points at the desired bundle. INSTALL needs a download.
    val transitionKind =
        when {
          desired.kind == SelectionKind.BUILTIN -> "USE_BUILTIN"
          activeSelection?.bundleId == desired.bundleId -> "ADOPT_RELEASE"
          else -> "INSTALL"
        }
    // The release id of the running bundle, taken from the active selection first and then the
    // stable one.
    val fromReleaseId =
        listOf(activeSelection, activeUpdateState.stableSelection)
            .firstOrNull { it?.bundleId == input.currentBundleId }
            ?.releaseId
    val selection =
        SelectedUpdate(
            input = input,
            desiredBundleId = desired.bundleId,
            desiredReleaseId = desired.releaseId,
            receipt = transition,
            guard = guard,
            transitionKind = transitionKind,
            fromReleaseId = fromReleaseId,
            activeReleaseId = activeSelection?.releaseId,
            errorScope =
                ErrorScope(
                    bundleId = input.currentBundleId,
                    channel = input.targetChannel,
                    updateStrategy = options.updateStrategy,
                    targetBundleId = desired.bundleId,
                    targetReleaseId = desired.releaseId,
                ),
        )
    // Force only when the target differs from the running bundle.
    val shouldForceUpdate =
        if (desired.bundleId != input.currentBundleId) {
          desired.shouldForceUpdate
        } else {
          false
        }
    events?.add(
        "onUpdateCheck",
        JSONObject().apply {
          put("status", "UPDATE_AVAILABLE")
          put("channel", input.targetChannel)
          put("fromBundleId", input.currentBundleId)
          putNullable("fromReleaseId", fromReleaseId)
          put("toBundleId", desired.bundleId)
          putNullable("toReleaseId", desired.releaseId)
          put("transitionKind", transitionKind)
          put("updateStatus", desired.status.name)
          put("shouldForceUpdate", shouldForceUpdate)
          put("updateStrategy", options.updateStrategy.value)
        },
    )
    lateinit var update: DordaRenUpdate
    // lateinit lets the callback refer to the descriptor being built. id falls back to the bundle
    // id when there is no release id. isFingerprintTransition is true when the target bundle is
    // already running. targetKey is a JSON array string of kind, bundle, release (JSON null if
    // absent), channel, catalog id, generation, catalog hash and selection context hash. Two
    // descriptors share one staging job only when all of these match.
    update =
        DordaRenUpdate(
            id = desired.releaseId ?: desired.bundleId,
            bundleVersion = desired.releaseId,
            status =
                if (desired.status == DesiredReleaseStatus.ROLLBACK) {
                  DordaRenUpdateStatus.ROLLBACK
                } else {
                  DordaRenUpdateStatus.UPDATE
                },
            shouldForceUpdate = shouldForceUpdate,
            message = release?.message,
            rolloutCohortCount = release?.rolloutCohortCount ?: 1000,
            targetCohorts = release?.targetCohorts?.toList() ?: emptyList(),
            releaseLabel = release?.label,
            transitionKind = transitionKind,
            isFingerprintTransition = desired.bundleId == input.currentBundleId,
            targetKey =
                JSONArray()
                    .put(desired.kind.name)
                    .put(desired.bundleId)
                    .put(desired.releaseId ?: JSONObject.NULL)
                    .put(input.targetChannel)
                    .put(guard.catalogId)
                    .put(guard.generation)
                    .put(guard.catalogHash)
                    .put(guard.selectionContextHash)
                    .toString(),
        ) { progress -> updateBundle(update, selection, progress) }
    // The selection is returned with the update so the callback's install can use the receipt and
    // guard.
    return CheckedUpdate(update, selection)
  }

  /// Applies an accepted, targeted, otherwise-empty catalog to a switched
  /// runtime. The same serialized operation returns the installed built-in
  /// bundle to the startup channel without downloading or interpreting release
  /// history.
  private fun leaveSwitchedChannel(
      input: CheckInput,
      guard: ReleaseSelectionGuard,
  ): CheckedUpdate {
    // Offers a ROLLBACK to the built-in bundle on the switched channel. Its callback resets the
    // channel under the mutex instead of staging a download. Any failure is reported as
    // DOWNLOAD/ARTIFACT.
    val options = input.options
    val targetChannel = input.currentChannel
    // A forced update is needed only when the running bundle isn't the built-in one; otherwise
    // only the channel changes.
    val forced = input.currentBundleId != input.builtInBundleId
    val bundleId = input.builtInBundleId
    val fromBundleId = input.currentBundleId
    val updateStrategy = options.updateStrategy
    val errorScope =
        ErrorScope(
            bundleId = fromBundleId,
            channel = targetChannel,
            updateStrategy = updateStrategy,
            targetBundleId = bundleId,
        )
    events?.add(
        "onUpdateCheck",
        JSONObject().apply {
          put("status", "UPDATE_AVAILABLE")
          put("channel", targetChannel)
          put("fromBundleId", fromBundleId)
          putNullable("fromReleaseId", runningReleaseId(fromBundleId, targetChannel))
          put("toBundleId", bundleId)
          put("toReleaseId", JSONObject.NULL)
          put("transitionKind", "USE_BUILTIN")
          put("updateStatus", "ROLLBACK")
          put("shouldForceUpdate", forced)
          put("updateStrategy", updateStrategy.value)
        },
    )
    // Starts with "LEAVE_CHANNEL" and includes the guard fields, so a repeat of the same accepted
    // leave can be spotted.
    val targetKey =
        JSONArray()
            .put("LEAVE_CHANNEL")
            .put(targetChannel)
            .put(bundleId)
            .put(guard.catalogId)
            .put(guard.generation)
            .put(guard.catalogHash)
            .put(guard.selectionContextHash)
            .toString()
    // The callback ignores progress and never calls updateBundle; it takes the mutex itself.
    val update =
        DordaRenUpdate(
            id = bundleId,
            bundleVersion = null,
            status = DordaRenUpdateStatus.ROLLBACK,
            shouldForceUpdate = forced,
            message = null,
            rolloutCohortCount = 1000,
            targetCohorts = emptyList(),
            transitionKind = "USE_BUILTIN",
            isFingerprintTransition = !forced,
            targetKey = targetKey,
        ) { _ ->
          try {
            // withLock waits for any check or staging job to finish first.
            mutex.withLock {
              // A leave that already succeeded is not repeated.
              if (lastLeftTargetKey == targetKey &&
                  state.channel == state.defaultChannel) {
                return@withLock true
              }
              // A runtime switch can finish while a leave lookup is waiting. Do not
              // revert a newer switch from this older target.
              if (state.channel != targetChannel) throw StaleReleaseCatalogException()
              // The reset succeeds only while the guard is still current. The committed-target
              // record is cleared because the built-in bundle runs again.
              if (state.resetChannelIfSelectionCurrent(guard)) {
                lastCommittedTargetKey = null
                lastLeftTargetKey = targetKey
                // The built-in bundle is running again, so a pending download
                // notice no longer applies.
                events?.remove("onBundleDownloaded")
                return@withLock true
              }
              // The guard is no longer current, so the reset did not happen.
              throw StaleReleaseCatalogException()
            }
          } catch (error: CancellationException) {
            throw error
          } catch (error: Exception) {
            // A stale failure gets a null classification and so queues no event; it is only
            // rethrown.
            reportUpdateError(
                error,
                classifyUpdateError(error, UpdateFailureStage.DOWNLOAD, UpdateFailureResource.ARTIFACT),
                errorScope,
            )
            throw error
          }
        }
    // No SelectedUpdate is needed, because the callback works only from the guard and target key
    // it captured.
    return CheckedUpdate(update, selection = null)
  }

  /**
   * Runs the selection inside the staging job. It reports a failure once, with its classification,
   * and rethrows the unwrapped exception so awaiters see the original error.
   */
  private suspend fun install(
      selection: SelectedUpdate,
      onProgress: ProgressFanout,
  ): Boolean {
    try {
      return installSelection(selection, onProgress)
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      // A failure wrapped by NativeCall carries its own classification.
      val failure =
          if (error is NativeCall.Failure) {
            (error.cause as? DordaRenException)?.failure
          } else {
            classifyUpdateError(error, UpdateFailureStage.DOWNLOAD, UpdateFailureResource.ARTIFACT)
          }
      // NativeCall.Failure is unwrapped so callers never see the wrapper.
      val cause = (error as? NativeCall.Failure)?.cause ?: error
      reportUpdateError(cause, failure, selection.errorScope)
      throw cause
    }
  }

  private suspend fun installSelection(
      selection: SelectedUpdate,
      onProgress: ProgressFanout,
  ): Boolean {
    val input = selection.input
    val options = input.options
    // Staging can run after other checks have changed these, so they are set again for this
    // selection's events.
    requestChannel = input.targetChannel
    requestCohort = input.cohort
    // The guard is checked before any network work, and again after the artifact lookup, before
    // the download starts.
    if (!state.isReleaseSelectionCurrent(selection.guard)) {
      throw StaleReleaseCatalogException()
    }
    if (selection.transitionKind == "INSTALL") {
      val artifact =
          catalogClient.resolveArtifact(
              input.baseURL,
              input.currentBundleId,
              selection.desiredBundleId,
              options.requestHeaders,
              options.requestTimeoutMillis,
          )
      if (!state.isReleaseSelectionCurrent(selection.guard)) {
        throw StaleReleaseCatalogException()
      }
      // state.updateBundle failures are wrapped so install can tell them apart from lookup
      // failures.
      val result =
          NativeCall.run {
            state.updateBundle(
                StageBundleRequest(
                    selection.desiredBundleId,
                    input.targetChannel,
                    artifact.manifestUrl,
                    artifact.manifestFileHash,
                    artifact.changedAssets,
                    artifact.archiveUrl,
                    selection.receipt,
                    artifact.filesBaseUrl,
                    options.requestHeaders,
                    options.requestTimeoutMillis,
                    // Artifact file responses are recorded like catalog responses.
                    artifact.filesBaseUrl?.let { filesUrl ->
                      { status: Int, body: String? ->
                        queueHttpResponse(
                            UpdateCheckRequest(filesUrl, emptyMap(), options.requestTimeoutMillis, "artifact"),
                            UpdateCheckResponse(status, "", emptyMap(), body),
                        )
                      }
                    },
                    options.nativeCompatibilityKey,
                ),
                onProgress::report,
            )
          }
      // The download notice is queued only when the target differs from the running bundle.
      if (selection.desiredBundleId != input.currentBundleId) {
        events?.add(
            "onBundleDownloaded",
            JSONObject().apply {
              put("channel", input.targetChannel)
              put("fromBundleId", input.currentBundleId)
              putNullable("fromReleaseId", selection.fromReleaseId)
              put("toBundleId", selection.desiredBundleId)
              putNullable("toReleaseId", selection.desiredReleaseId)
              put("updateStrategy", options.updateStrategy.value)
              put("delivery", result.delivery.value)
              put("patchFallback", result.patchFallback)
            },
        )
      }
      // INSTALL returns true once state.updateBundle returns, having passed the receipt in the
      // request; commitReleaseSelection is not called on this path.
      return true
    }
    // USE_BUILTIN and ADOPT_RELEASE only commit the receipt; nothing is downloaded.
    val committed = NativeCall.run { state.commitReleaseSelection(selection.receipt) }
    // After going back to built-in, a pending download notice no longer applies.
    if (committed && selection.transitionKind == "USE_BUILTIN") {
      events?.remove("onBundleDownloaded")
    }
    // Adopting a release for the bundle already running is reported as UNCHANGED, with the new
    // release id and the previously active one.
    if (committed &&
        selection.transitionKind == "ADOPT_RELEASE" &&
        selection.desiredBundleId == selection.input.currentBundleId
    ) {
      queueUnchanged(
          channel = selection.receipt.channel,
          bundleId = selection.receipt.bundleId,
          releaseId = selection.receipt.releaseId,
          previousReleaseId = selection.activeReleaseId,
      )
    }
    return committed
  }

  /**
   * Uses the classification a DordaRenException carries. Stale catalog or selection errors get
   * null, which suppresses the error event. Others map by type: an HTTP error keeps its status,
   * invalid responses and JSON errors are INVALID_RESPONSE, IOException is NETWORK with a
   * transport kind, and anything else is UNKNOWN.
   */
  private fun classifyUpdateError(
      error: Exception,
      fallbackStage: UpdateFailureStage,
      fallbackResource: UpdateFailureResource,
  ): UpdateFailure? {
    if (error is DordaRenException) return error.failure
    if (error is StaleReleaseCatalogException || error is StaleReleaseSelectionException) {
      return null
    }
    return when (error) {
      is UpdateHttpException ->
          UpdateFailure(
              stage = fallbackStage,
              reason = UpdateFailureReason.HTTP,
              status = error.status,
              resource = fallbackResource,
          )
      is InvalidUpdateResponseException,
      is JSONException ->
          UpdateFailure(
              stage = fallbackStage,
              reason = UpdateFailureReason.INVALID_RESPONSE,
              resource = fallbackResource,
          )
      is IOException ->
          UpdateFailure(
              stage = fallbackStage,
              reason = UpdateFailureReason.NETWORK,
              network = UpdateFailure.transportOf(error, state::updaterRuntime),
              resource = fallbackResource,
          )
      else ->
          UpdateFailure(
              stage = fallbackStage,
              reason = UpdateFailureReason.UNKNOWN,
              resource = fallbackResource,
          )
    }
  }

  /**
   * Queues onUpdateError only when a classification exists. The cohort argument is passed to the
   * sink as given.
   */
  private fun reportUpdateError(
      error: Exception,
      failure: UpdateFailure?,
      scope: ErrorScope,
      cohort: String? = null,
  ) {
    if (failure == null) return
    events?.add(
        "onUpdateError",
        JSONObject().apply {
          failure.toUserInfo().forEach { (key, value) -> put(key, value) }
          put("channel", scope.channel)
          put("bundleId", scope.bundleId)
          // The release id is looked up against state.channel at reporting time, not against the
          // scope's channel.
          putNullable("releaseId", runningReleaseId(scope.bundleId, state.channel))
          put("updateStrategy", scope.updateStrategy.value)
          scope.targetBundleId?.let { put("targetBundleId", it) }
          scope.targetReleaseId?.let { put("targetReleaseId", it) }
          // Falls back to the class name when the exception has no message.
          put("message", error.message ?: error.javaClass.name)
        },
        cohort,
    )
  }

  /**
   * Returns the release id of the first of the active and stable selections that matches both
   * bundle and channel; null if neither does.
   */
  private fun runningReleaseId(bundleId: String, channel: String): String? {
    val activeUpdateState = state.activeUpdateState
    return listOf(activeUpdateState.activeSelection, activeUpdateState.stableSelection)
        .firstOrNull { it != null && it.bundleId == bundleId && it.channel == channel }
        ?.releaseId
  }

  /**
   * A null, empty or NIL_UUID bundle id falls back to state.minBundleId.
   */
  private fun resolveBundleId(bundleId: String?): String =
      if (!bundleId.isNullOrEmpty() && bundleId != NIL_UUID) bundleId else state.minBundleId

  /// Resolved inputs of one update check.
  private class CheckInput(
      val options: NativeCheckRequest,
      val baseURL: String,
      val currentAppVersion: String,
      val currentBundleId: String,
      val builtInBundleId: String,
      val minBundleId: String,
      val currentChannel: String,
      val isSwitched: Boolean,
      val targetChannel: String,
      val explicitChannel: String?,
      val cohort: String,
      val fingerprintHash: String?,
  )

  /**
   * Context for onUpdateError. The target fields are set only for failures tied to a chosen
   * target.
   */
  private class ErrorScope(
      val bundleId: String,
      val channel: String,
      val updateStrategy: DordaRenUpdateStrategy,
      val targetBundleId: String? = null,
      val targetReleaseId: String? = null,
  )

  /// A check result: the descriptor handed to the caller plus the selection
  /// to commit it.
  private class CheckedUpdate(
      val update: DordaRenUpdate,
      val selection: SelectedUpdate?,
  )

  /// A background staging job for one target. [result] completes with the commit outcome or fails with the staging
  /// error; [progress] fans out to every subscriber.
  private class Staging(
      val update: DordaRenUpdate,
      val result: Deferred<StagingOutcome>,
      val progress: ProgressFanout,
  )

  /**
   * committed is false when the commit was refused rather than failed.
   */
  private class StagingOutcome(val committed: Boolean)

  /**
   * Everything the staging job needs to install one checked selection: receipt, guard, transition
   * kind and error context.
   */
  private class SelectedUpdate(
      val input: CheckInput,
      val desiredBundleId: String,
      val desiredReleaseId: String?,
      val receipt: PersistedSelection,
      val guard: ReleaseSelectionGuard,
      val transitionKind: String,
      val fromReleaseId: String?,
      val activeReleaseId: String?,
      val errorScope: ErrorScope,
  ) {
    /**
     * Written by the staging job on an IO thread and read by later updateBundle calls, so it is
     * volatile.
     */
    @Volatile var staged: Boolean = false
  }

  /**
   * Marks exceptions that come from state's updater calls.
   */
  private object NativeCall {
    /// Keeps a native updater failure distinguishable from other failures
    /// thrown around it.
    class Failure(override val cause: Exception) : Exception(cause)

    /**
     * Wraps every failure except cancellation in Failure, so cancellation still ends the coroutine
     * normally.
     */
    suspend fun <T> run(block: suspend () -> T): T =
        try {
          block()
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          throw Failure(error)
        }
  }

  companion object {
    /**
     * Counted in characters of the response body.
     */
    private const val HTTP_RESPONSE_BODY_LIMIT = 4096

    private const val INVALID_COHORT_MESSAGE =
        "Invalid cohort. Use 1-1000 or a lowercase slug without spaces, up to 64 characters."

    private const val NIL_UUID = "00000000-0000-0000-0000-000000000000"

    private const val PLATFORM = "android"

    private const val TAG = "DordaRenCheck"

    /**
     * Returns the normalized cohort or throws IllegalArgumentException with
     * INVALID_COHORT_MESSAGE. For example, "42" is accepted as a number, while "0" or "1001" must
     * pass isCustomCohort instead.
     */
    fun normalizeAndValidateCohort(cohort: String): String {
      val normalized = ReleaseSelector.normalizeCohortValue(cohort)
      // All-digit cohorts are accepted when they fall in 1-1000; anything
      // else must be a custom slug.
      if (normalized.isNotEmpty() && normalized.all { it in '0'..'9' }) {
        // An all-digit string too large for Int gives null here and falls through to the slug
        // check.
        val number = normalized.toIntOrNull()
        if (number != null && number in 1..1000) return normalized
      }
      require(ReleaseSelector.isCustomCohort(normalized)) {
        INVALID_COHORT_MESSAGE
      }
      return normalized
    }
  }
}
