/*
 * Base for gRPC URL segment references: it binds a text range within a request target and gives
 * subclasses the project-level ProtoFileAccessor service they use to resolve proto services and
 * methods.
 */
package com.intellij.httpClient.grpc.restClient.url

import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.util.TextRange
import com.intellij.protobuf.lang.stub.ProtoFileAccessor
import com.intellij.psi.PsiReferenceBase

abstract class GrpcUrlSegmentReference(element: HttpRequestTarget, range: TextRange) : PsiReferenceBase<HttpRequestTarget>(element, range) {
  protected fun getProtoAccessor(): ProtoFileAccessor {
    return element.project.getService(ProtoFileAccessor::class.java)
  }
}
