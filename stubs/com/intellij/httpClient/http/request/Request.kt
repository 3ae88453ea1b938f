// Stand-in for the HTTP client plug-in's variable substitution: {{name}} takes the value given for name.
package com.intellij.httpClient.http.request

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class HttpRequestVariableSubstitutor(private val variables: Map<String, String>) {
  /** Unknown variables stay as they are. */
  fun substitute(text: String): String = Regex("""\{\{\s*([\w.-]+)\s*}}""").replace(text) { variables[it.groupValues[1]] ?: it.value }
}

object HttpRequestPsiConverter {
  fun fillVariables(text: String, substitutor: HttpRequestVariableSubstitutor, project: Project, contextFile: PsiFile?): String =
    substitutor.substitute(text)
}
