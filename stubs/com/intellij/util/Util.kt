// Stand-in for the IDE platform's path, URL and processing-context helpers.
package com.intellij.util

import java.net.URI

object PathUtil {
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}

class ProcessingContext

class Url(val scheme: String?, val authority: String?, val path: String)

object Urls {
  /** Null when the text is no URL, or has no scheme and is not to be read as a local path. */
  fun parse(url: String, asLocalIfNoScheme: Boolean): Url? {
    val uri = runCatching { URI(url) }.getOrNull()?.takeIf { it.scheme != null || asLocalIfNoScheme } ?: return null
    return Url(uri.scheme, uri.rawAuthority, uri.rawPath.orEmpty())
  }
}
