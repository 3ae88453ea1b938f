/*
 * Resolves the service segment of a gRPC request target by looking up its raw segment text as a
 * service's qualified name in the proto accessor.
 */
package com.intellij.httpClient.grpc.restClient.url

import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class GrpcServiceUrlReference(element: HttpRequestTarget, textRange: TextRange) : GrpcUrlSegmentReference(element, textRange) {
  override fun resolve(): PsiElement? {
    return getProtoAccessor().findServiceByFqn(fqn = value)
  }
}
