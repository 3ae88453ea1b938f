/*
 * Turns the project's protobuf import paths into local directories that can be used when executing
 * requests. Deterministic import paths and the paths computed from import statements are
 * concatenated. A plain URL becomes its file path. For a jar URL, the .proto entries are unpacked
 * into a folder under the IDE system directory. That folder is named by an MD5 hash of the in-jar
 * path, so the same jar path always maps to the same folder.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.protobuf.ide.settings.PbImportPathsConfiguration
import com.intellij.protobuf.ide.settings.PbProjectSettings
import com.intellij.util.PathUtil
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.URLUtil
import com.intellij.util.io.ZipUtil
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths

internal fun extractImportPathsToDisk(project: Project): Collection<String> {
  val pbProjectSettings = PbProjectSettings.getInstance(project)
  return (PbImportPathsConfiguration.computeDeterministicImportPaths(project, pbProjectSettings).map { it.location } + PbImportPathsConfiguration.getOrComputeImportPathsForAllImportStatements(project))
    .map { importUrl ->
      val importPath = URLUtil.extractPath(importUrl)
      if (importUrl.startsWith("jar")) {
        extractCustomProtoFromJar(importPath)
      } else {
        importPath
      }
    }
}

private fun extractCustomProtoFromJar(pathInJar: String): String {
  // Hashing the system-independent form keeps the folder name the same whatever separators the
  // path uses.
  val jarPathHash = DigestUtil.md5().apply {
    update(PathUtil.toSystemIndependentName(pathInJar).toByteArray())
  }.let { digest -> DigestUtil.digestToHash(digest) }
  val extractedPath = tempPluginFolder().resolve(jarPathHash).toPath()

  val jarPath = URLUtil.splitJarUrl(pathInJar)?.first?.let { Path.of(it) }!!
  try {
    ZipUtil.extract(jarPath, extractedPath, { _, name -> FileUtilRt.getExtension(name) == "proto" }, true)
  }
  catch (exception: IOException) {
    Logger.getInstance("GrpcPrepareExecutionRequest").warn("Error during extracting proto files from jars", exception)
    // On failure the partly extracted folder is removed, but its path is still returned below.
    FileUtil.delete(extractedPath)
  }

  return extractedPath.toAbsolutePath().toString()
}

private fun tempPluginFolder(): File = Paths.get(PathManager.getSystemPath()).resolve("grpc").toFile()
