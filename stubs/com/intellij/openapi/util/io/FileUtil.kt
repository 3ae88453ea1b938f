// Stand-in for the IDE platform's file helpers.
package com.intellij.openapi.util.io

import java.nio.file.Path

object FileUtil {
  fun delete(path: Path): Boolean = path.toFile().deleteRecursively()
}

object FileUtilRt {
  fun getExtension(fileName: String): String = fileName.substringAfterLast('.', "")
}
