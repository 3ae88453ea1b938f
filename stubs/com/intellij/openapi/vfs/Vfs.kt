// Stand-in for the IDE platform's virtual files: local files and entries of jars.
package com.intellij.openapi.vfs

import com.intellij.util.io.URLUtil
import java.net.URI
import java.net.URL
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(private val file: Path) {
  val path: String get() = file.toString()
  val name: String get() = file.fileName.toString()

  fun readText(): String = Files.readString(file)
}

object VfsUtilCore {
  /** "file:/a/b" gives "file:///a/b" and "jar:file:/a.jar!/b" gives "jar:///a.jar!/b". */
  fun convertFromUrl(url: URL): String = url.protocol + "://" + URI(url.path.removePrefix("file:")).path
}

class VirtualFileManager {
  fun refreshAndFindFileByUrl(url: String): VirtualFile? {
    val path = URLUtil.extractPath(url)
    // Any non-jar URL becomes a local path here; the platform picks the file system by protocol.
    val file = if (!url.startsWith("jar")) Path.of(path)
    else URLUtil.splitJarUrl(path)?.let { (jar, entry) -> FileSystems.newFileSystem(Path.of(jar)).getPath(entry) }
    return file?.takeIf { Files.exists(it) }?.let(::VirtualFile)
  }

  companion object {
    fun getInstance() = VirtualFileManager()
  }
}
