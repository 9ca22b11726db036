/*
 * Defines how assets packaged with the app are copied or read, keyed by asset path and an expected
 * hash. Only copyIfMatches must be implemented; the source-matching lookups and readAsset default
 * to null, meaning no packaged match.
 */
package com.dordaren

import java.io.File

/** Resolves packaged (built-in) assets for bundle import. */
interface BuiltInAssetResolver {
  fun copyIfMatches(
    assetPath: String,
    expectedHash: String,
    destination: File,
  ): Boolean

  /** Copies from the matching source artifact. Returns null by default. */
  fun copyIfSourceMatches(
    assetPath: String,
    expectedHash: String,
    destination: File,
  ): String? = null

  /** Returns the packaged hash for a matching source artifact. Null by default. */
  fun packagedHashIfSourceMatches(
    assetPath: String,
    expectedHash: String,
  ): String? = null

  /** Reads one packaged file. Null by default. */
  fun readAsset(assetPath: String): ByteArray? = null
}
