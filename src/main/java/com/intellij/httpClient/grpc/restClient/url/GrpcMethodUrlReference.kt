/*
 * Resolves the method segment of a gRPC request target to a proto method: it joins the service
 * segment and this segment with dots and looks the name up through the project's proto accessor.
 */
package com.intellij.httpClient.grpc.restClient.url

import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class GrpcMethodUrlReference(element: HttpRequestTarget, textRange: TextRange) : GrpcUrlSegmentReference(element, textRange) {
  override fun resolve(): PsiElement? {
    return getProtoAccessor().findMethodByFqn(assembleMethodFqn())
  }

  private fun assembleMethodFqn(): String {
    val actualTarget = CompletionUtil.getOriginalOrSelf(element)
    // The service name is kept only when exactly one service reference exists and its text
    // contains a dot; otherwise only the method name is looked up.
    val serviceName = actualTarget.references.filterIsInstance<GrpcServiceUrlReference>().singleOrNull()?.value?.takeIf { '.' in it }
    val methodName = value
    return listOfNotNull(serviceName, methodName).joinToString(".").prepareFqn()
  }
}
