// Stand-in for the HTTP client plug-in's extension that names a request body's mime type.
package com.intellij.httpClient.injection.http.request

import com.intellij.httpClient.http.request.psi.HttpRequest

interface ImplicitMimeTypeProvider {
  fun getRequestPayloadMimeType(request: HttpRequest): String?
}
