/*
 * Attaches gRPC URL references to request targets whose enclosing request either uses GRPC_METHOD
 * or has a scheme beginning with GRPC_SCHEME. The check is a lambda wrapped by createCondition
 * into a named pattern condition, which the platform pattern calls for each candidate target
 * before GrpcUrlReferenceProvider builds references.
 */
package com.intellij.httpClient.grpc.restClient.url

import com.intellij.httpClient.grpc.restClient.execution.GRPC_METHOD
import com.intellij.httpClient.grpc.restClient.execution.GRPC_SCHEME
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext

class GrpcReferencesContributor : PsiReferenceContributor() {
  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(HttpRequestTarget::class.java).with(
        createCondition("isRequestWithGrpcMethod") { target, _ ->
          val request = PsiTreeUtil.getParentOfType(target, HttpRequest::class.java) ?: return@createCondition false

          when {
            // A null scheme counts as a non-match through the elvis fallback to false.
            request.httpMethod == GRPC_METHOD || request.scheme?.startsWith(GRPC_SCHEME) ?: false -> true
            else -> false
          }
        }
      ),
      GrpcUrlReferenceProvider()
    )
  }
}

/**
 * Returns a condition whose accepts passes its arguments straight to the lambda, with debugName as
 * the condition's label.
 */
fun <T> createCondition(debugName: String, condition: (T, ProcessingContext) -> Boolean): PatternCondition<T> {
  return object : PatternCondition<T>(debugName) {
    override fun accepts(t: T, context: ProcessingContext): Boolean {
      return condition(t, context)
    }
  }
}
