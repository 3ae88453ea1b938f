/*
 * Gives a request payload the JSON mime type only when the request's method equals GRPC_METHOD;
 * any other method gets null from this provider.
 */
package com.intellij.httpClient.grpc.restClient.mimeType

import com.intellij.httpClient.grpc.restClient.execution.GRPC_METHOD
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.injection.http.request.ImplicitMimeTypeProvider

class GrpcImplicitMimeTypeProvider : ImplicitMimeTypeProvider {
  override fun getRequestPayloadMimeType(request: HttpRequest): String? {
    return when {
      request.httpMethod == GRPC_METHOD -> "application/json"
      else -> null
    }
  }
}
