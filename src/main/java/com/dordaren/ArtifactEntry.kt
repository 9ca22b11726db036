/*
 * Matches asset paths against one artifact. An exact match on path always succeeds; otherwise
 * launch and install each consult their own legacy predicate, and both predicates reject every
 * path by default.
 */
package com.dordaren

/**
 * A single hot-updatable artifact. Each artifact carries a canonical relative
 * path plus optional legacy predicates:
 *
 * - [matchesLaunch]: does an asset path correspond to this artifact at
 *   launch-resolution time?
 * - [matchesInstall]: does an asset path correspond to this artifact during
 *   install?
 */
class ArtifactEntry(
  val path: String,
  private val legacyLaunchMatch: (String) -> Boolean = { false },
  private val legacyInstallMatch: (String) -> Boolean = { false },
) {
  fun matchesLaunch(assetPath: String): Boolean = assetPath == path || legacyLaunchMatch(assetPath)

  fun matchesInstall(assetPath: String): Boolean = assetPath == path || legacyInstallMatch(assetPath)
}
