/*
 * Turns slash-separated gRPC paths into dotted names and splits them. For example,
 * "/pkg.Svc/Call/" becomes "pkg.Svc.Call", with short name "Call" and prefix "pkg.Svc".
 */
package com.intellij.httpClient.grpc.restClient.url

internal const val SLASH_SEPARATOR = "/"

fun String.prepareFqn(): String {
  return this.removePrefix(SLASH_SEPARATOR).removeSuffix(SLASH_SEPARATOR).replace(SLASH_SEPARATOR, ".")
}

fun String.asShortName(): String {
  return if ('.' in this) {
    this.substringAfterLast('.')
  }
  else {
    this
  }
}

fun String.asFqnPrefix(): String {
  return if ('.' in this) {
    this.substringBeforeLast('.')
  }
  else {
    ""
  }
}
