// Stand-in for the IDE platform's editable document of a file.
package com.intellij.openapi.editor

class Document(text: String) {
  private val chars = StringBuilder(text)
  val text: String get() = chars.toString()

  /**
   * There is no write-action check here, unlike the platform.
   */
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    chars.replace(startOffset, endOffset, s.toString())
  }
}
