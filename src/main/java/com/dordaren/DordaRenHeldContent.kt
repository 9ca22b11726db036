/*
 * Buffers root tags that no runtime owns yet and later credits each one's captured generation to
 * exactly one instance. hold adds an entry and schedules an expiry check, runtimeRegistered
 * triggers resolveHeld on the main thread, and creditExpiredToMain credits main after the hold
 * time. All access to the shared list is under the object's lock, while credit callbacks run
 * outside it.
 */
package com.dordaren

/**
 * Holds root tags that no registered runtime owns yet, together with the
 * generations captured for them.
 *
 * An entry is credited once a runtime that covers its root registers (to that
 * runtime's instance), or once it has been held for [HOLD_MS] (to `main`).
 * The buffer is bounded to [MAX_HELD] entries; an evicted entry that was not
 * yet credited to `main` is credited to `main` on eviction.
 */
class DordaRenHeldContent(
  private val mainThread: DordaRenMainThread,
  private val clock: () -> Long,
  private val resolve: (rootTag: Int) -> DordaRenRootOwner?,
  private val credit: (instanceName: String, generation: Long) -> Unit,
) {
  private class Held(
    val rootTag: Int,
    val heldAt: Long,
    val generations: Map<String, Long>,
    var creditedToMain: Boolean = false,
  )

  /**
   * Oldest first, so removeAt(0) evicts the earliest entry.
   */
  private val held = mutableListOf<Held>()

  fun hold(rootTag: Int, generations: Map<String, Long>) {
    val evicted: Held?
    synchronized(this) {
      // A repeated root tag keeps the first capture and schedules no second timer.
      if (held.any { it.rootTag == rootTag }) return
      held.add(Held(rootTag, clock(), generations))
      // For example, the 1025th held entry pushes out the first one.
      evicted = if (held.size > MAX_HELD) held.removeAt(0) else null
    }
    // An evicted entry that main has not been credited for yet is credited to main now.
    if (evicted != null && !evicted.creditedToMain) {
      evicted.generations["main"]?.let {
        credit("main", it)
      }
    }
    // Credit the entry to main if it is still held once HOLD_MS has passed.
    mainThread.postDelayed({ creditExpiredToMain() }, HOLD_MS)
  }

  /**
   * Call whenever a runtime registers coverage. Runs the resolution pass on the
   * main thread unless the caller is already there.
   */
  fun runtimeRegistered() {
    if (mainThread.isCurrent()) resolveHeld() else mainThread.post { resolveHeld() }
  }

  fun resolveHeld() {
    // Working on a copy keeps resolve and credit from running while the lock is held.
    val snapshot = synchronized(this) { held.toList() }
    if (snapshot.isEmpty()) return
    for (h in snapshot) {
      val owner = resolve(h.rootTag) ?: continue
      val owning = owner.boundTo(h.generations)
      val instanceName = owner.instanceName
      val generation = owning[instanceName]
      // Expiry marks entries but does not remove them, so without this check main could be
      // credited twice.
      val alreadyCreditedMain = instanceName == "main" && h.creditedToMain
      // Drop the entry regardless, so we never raise twice for the same root.
      synchronized(this) { held.remove(h) }
      if (generation != null && !alreadyCreditedMain) credit(instanceName, generation)
    }
  }

  fun creditExpiredToMain() {
    val now = clock()
    val ready = synchronized(this) {
      // For example, an entry held at 1000 is expired when now reaches 11000.
      val expired = held.filter { !it.creditedToMain && now - it.heldAt >= HOLD_MS }
      expired.forEach { it.creditedToMain = true }
      expired
    }
    for (h in ready) {
      // An entry with no main generation is still marked, but nothing is credited for it.
      val generation = h.generations["main"] ?: continue
      credit("main", generation)
    }
  }

  companion object {
    const val HOLD_MS = 10_000L

    private const val MAX_HELD = 1024
  }
}
