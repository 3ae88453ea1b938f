// Stand-in for the IDE platform's text ranges, modification trackers and marker types.
package com.intellij.openapi.util

annotation class NlsSafe

interface UserDataHolder

fun interface ModificationTracker {
  fun getModificationCount(): Long
}

/**
 * There is no check that the start is at most the end, unlike the platform.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  fun substring(text: String): String = text.substring(startOffset, endOffset)

  fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)

  companion object {
    fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
  }
}
