// Stand-in for the protobuf plug-in's import path settings: the project folder, the configured entries, and the roots on the classpath that the project's imports come from.
package com.intellij.protobuf.ide.settings

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import java.io.File

class PbProjectSettings {
  /** Import path URLs, such as "file:///protos" or "jar:///libs/protos.jar!/". */
  val importPathEntries = mutableListOf<ImportPathEntry>()

  class ImportPathEntry(val location: String)

  companion object {
    fun getInstance(project: Project): PbProjectSettings = project.service()
  }
}

object PbImportPathsConfiguration {
  fun computeDeterministicImportPaths(project: Project, settings: PbProjectSettings): List<PbProjectSettings.ImportPathEntry> =
    listOf(PbProjectSettings.ImportPathEntry("file://" + project.basePath)) + settings.importPathEntries

  fun getOrComputeImportPathsForAllImportStatements(project: Project): Collection<String> =
    File(project.basePath).walk().filter { it.extension == "proto" }
      .flatMap { Regex("""\bimport\s+(?:public\s+|weak\s+)?"([^"]+)"""").findAll(it.readText()).map { match -> match.groupValues[1] } }
      .mapNotNull { path -> javaClass.classLoader.getResource(path)?.let { VfsUtilCore.convertFromUrl(it).removeSuffix(path) } }
      .toSet()
}
