// Stand-in for the IDE platform's digest, URL and zip helpers.
package com.intellij.util.io

import java.io.FilenameFilter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipFile

object DigestUtil {
  fun md5(): MessageDigest = MessageDigest.getInstance("MD5")

  fun digestToHash(digest: MessageDigest): String = digest.digest().joinToString("") { "%02x".format(it) }
}

object URLUtil {
  /** "file:///a/b" gives "/a/b". */
  fun extractPath(url: String): String = url.substringAfter("://", url)

  /** "/a.jar!/b" gives "/a.jar" and "b"; null without the "!/" separator. */
  fun splitJarUrl(url: String): Pair<String, String>? {
    // The platform also strips a leading "jar:" and a "file:" URL from the jar part; this stub
    // keeps them.
    val separator = url.indexOf("!/")
    return if (separator < 0) null else url.substring(0, separator) to url.substring(separator + 2)
  }
}

object ZipUtil {
  fun extract(zipFile: Path, outputDir: Path, filter: FilenameFilter?, overwrite: Boolean) {
    ZipFile(zipFile.toFile()).use { zip ->
      for (entry in zip.entries().asSequence().filterNot { it.isDirectory }) {
        val target = outputDir.resolve(entry.name)
        if (filter?.accept(target.parent.toFile(), target.fileName.toString()) == false || !overwrite && Files.exists(target)) continue
        Files.createDirectories(target.parent)
        zip.getInputStream(entry).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
      }
    }
  }
}
