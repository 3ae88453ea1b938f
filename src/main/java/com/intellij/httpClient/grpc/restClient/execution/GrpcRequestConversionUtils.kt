/*
 * Turns an HTTP request PSI element into a GrpcRequest. The URL is substituted and parsed, with a
 * grpc scheme added when none is written. Host and port come from the authority, falling back to
 * defaults. The path becomes the method name, and the body and headers are resolved with the same
 * substitutor.
 */
package com.intellij.httpClient.grpc.restClient.execution

import com.intellij.httpClient.grpc.restClient.url.prepareFqn
import com.intellij.httpClient.http.request.HttpRequestPsiConverter
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.util.Url
import com.intellij.util.Urls

fun assembleRequestInput(requestPsi: HttpRequest, substitutor: HttpRequestVariableSubstitutor): GrpcRequest {
  val substitutedUrl = requestPsi.getHttpUrl(substitutor)

  val effectiveUrl = parseUrl(substitutedUrl)
  // When there is no URL to parse, the scheme falls back to grpc, so the default port is 80.
  val scheme = effectiveUrl?.scheme ?: GRPC_SCHEME
  val isSecureHint = SECURE_GRPC_SCHEMES_TRIMMED.contains(scheme)
  val (host, port) = parseAuthority(effectiveUrl, isSecureHint)

  val methodFqn = effectiveUrl?.path?.let { it.prepareFqn() } ?: ""

  val requestBodyText = requestPsi.getRequestBody()?.text ?: ""
  val payload = HttpRequestPsiConverter.fillVariables(requestBodyText, substitutor, requestPsi.getProject(), null)

  // If a header name repeats, associate keeps the value of the last occurrence.
  val metadata = requestPsi.headerFieldList.associate { it.name to it.getValue(substitutor) }

  return GrpcRequest(
    URL = substitutedUrl,
    scheme = scheme,
    host = host,
    port = port,
    methodFqn = methodFqn,
    textToSend = payload,
    metadata = metadata
  )
}

private fun parseUrl(substitutedUrl: String?): Url? {
  if (substitutedUrl == null) return null

  val fakeSchemePrefix = if (substitutedUrl.contains("://")) "" else "$GRPC_SCHEME://"
  val effectiveUrl = fakeSchemePrefix + substitutedUrl
  return Urls.parse(effectiveUrl, false)
}

private fun parseAuthority(url: Url?, isSecureHint: Boolean): Pair<String, Int> {
  // An authority with more than one colon is discarded whole, so both host and port fall back to
  // their defaults.
  val authorityParts = url?.authority?.split(":")?.takeIf { it.size <= 2 }
  val defaultPort = if (isSecureHint) 443 else 80

  val effectiveHost = authorityParts?.getOrNull(0) ?: "localhost"
  val effectivePort = authorityParts?.getOrNull(1)?.toIntOrNull() ?: defaultPort

  return effectiveHost to effectivePort
}
