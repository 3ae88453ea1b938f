// Stand-in for the IDE platform's file types.
package com.intellij.openapi.fileTypes

class FileType(val defaultExtension: String)

class FileTypeRegistry {
  /**
   * Any extension gives a type of its own here; the platform gives its unknown file type for an
   * extension it does not know.
   */
  fun getFileTypeByExtension(extension: String) = FileType(extension)

  companion object {
    fun getInstance() = FileTypeRegistry()
  }
}
