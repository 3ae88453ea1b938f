// Stand-in for the HTTP client plug-in's request-file PSI, parsed from the file's text with real offsets:
// requests split by "###"; a request line (method, target), headers, a blank line, the body.
package com.intellij.httpClient.http.request.psi

import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost

class HttpRequestPsiFile(project: Project, file: VirtualFile) : PsiFile(project, file) {
  val requests: List<HttpRequest> = Regex("(?m)^.*$").findAll(text)
    .fold(mutableListOf(mutableListOf<MatchResult>())) { blocks, line ->
      blocks.apply { if (line.value.startsWith("###")) add(mutableListOf()) else last().add(line) }
    }
    .mapNotNull(::parseRequest)

  private fun parseRequest(block: List<MatchResult>): HttpRequest? {
    val lines = block.dropWhile { it.value.isBlank() || it.value.startsWith("#") || it.value.startsWith("//") }
    val requestLine = lines.firstOrNull() ?: return null
    val headers = lines.drop(1).takeWhile { it.value.isNotBlank() }
    val body = lines.drop(1 + headers.size).dropWhile { it.value.isBlank() }.dropLastWhile { it.value.isBlank() }
    val end = (body.lastOrNull() ?: headers.lastOrNull() ?: requestLine).range.last + 1
    val tokens = Regex("""\S+""").findAll(requestLine.value).map { it.range.toTextRange(requestLine.range.first) to it.value }.toList()
    val hasMethod = tokens.size > 1 && tokens[0].second.all { it.isUpperCase() }
    val request = HttpRequest(this, TextRange(requestLine.range.first, end), if (hasMethod) tokens[0].second else "GET")
    HttpRequestTarget(request, tokens[if (hasMethod) 1 else 0].first)
    headers.forEach { HttpHeaderField(request, it.range.toTextRange()) }
    if (body.isNotEmpty()) PsiElement(request, TextRange(body.first().range.first, end))
    return request
  }

  private fun IntRange.toTextRange(delta: Int = 0) = TextRange(first + delta, last + 1 + delta)
}

class HttpRequest(parent: PsiElement, range: TextRange, val httpMethod: String) : PsiElement(parent, range) {
  val requestTarget: HttpRequestTarget get() = children.filterIsInstance<HttpRequestTarget>().single()
  val headerFieldList: List<HttpHeaderField> get() = children.filterIsInstance<HttpHeaderField>()

  /** The scheme before "://", or null without one. */
  val scheme: String? get() = requestTarget.text.substringBefore("://", "").ifEmpty { null }

  fun getHttpUrl(substitutor: HttpRequestVariableSubstitutor): String = substitutor.substitute(requestTarget.text)

  fun getRequestBody(): PsiElement? = children.singleOrNull { it.javaClass == PsiElement::class.java }
}

class HttpRequestTarget(parent: PsiElement, range: TextRange) : PsiElement(parent, range), PsiLanguageInjectionHost

class HttpHeaderField(parent: PsiElement, range: TextRange) : PsiElement(parent, range) {
  val name: String get() = text.substringBefore(':').trim()

  fun getValue(substitutor: HttpRequestVariableSubstitutor): String = substitutor.substitute(text.substringAfter(':').trim())
}
