// Stand-in for the protobuf plug-in's index: finds services and rpcs by full name in the project's .proto files.
package com.intellij.protobuf.lang.stub

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class ProtoFileAccessor(private val project: Project) {
  private val psiFiles = ConcurrentHashMap<Pair<File, Long>, PsiFile>()

  fun findServiceByFqn(fqn: String): PsiElement? = findDeclaration("service", fqn)

  fun findMethodByFqn(fqn: String): PsiElement? = findDeclaration("rpc", fqn)

  /** The name of the `service` or `rpc` whose full name is [fqn]; an rpc belongs to the service before it. */
  private fun findDeclaration(kind: String, fqn: String): PsiElement? {
    for (file in File(project.basePath).walk().filter { it.extension == "proto" }) {
      val psiFile = psiFiles.getOrPut(file to file.lastModified()) { PsiFile(project, VirtualFile(file.toPath())) }
      val text = psiFile.text
      val prefix = Regex("""\bpackage\s+([\w.]+)\s*;""").find(text)?.let { it.groupValues[1] + "." } ?: ""
      var service = ""
      // Matches words anywhere in the text, comments included, unlike the plug-in's parsed index.
      for (declaration in Regex("""\b(service|rpc)\s+(\w+)""").findAll(text)) {
        val name = declaration.groups[2]!!
        val found = if (declaration.groupValues[1] == "service") (prefix + name.value).also { service = it } else "$service.${name.value}"
        if (declaration.groupValues[1] == kind && found == fqn) return PsiElement(psiFile, TextRange(name.range.first, name.range.last + 1))
      }
    }
    return null
  }
}
