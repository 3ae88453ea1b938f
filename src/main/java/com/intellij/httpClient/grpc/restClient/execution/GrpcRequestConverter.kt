/*
 * Connects the generic request pipeline to gRPC. It resolves the request's PSI pointer and hands
 * the element to assembleRequestInput. It also renders a request back as a one-line text form.
 */
package com.intellij.httpClient.grpc.restClient.execution

import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.run.HttpRequestValidationException
import com.intellij.psi.SmartPsiElementPointer

class GrpcRequestConverter : RequestConverter<GrpcRequest>() {

  override fun toExternalFormInner(request: GrpcRequest, fileName: String?): String {
    // The external form holds only the GRPC method and the substituted URL. The body and metadata
    // are left out.
    return "$GRPC_METHOD ${request.URL}"
  }

  override fun psiToCommonRequest(
    requestPsiPointer: SmartPsiElementPointer<HttpRequest?>,
    substitutor: HttpRequestVariableSubstitutor,
  ): GrpcRequest {
    // The pointer yields null once its element is gone, and that case is reported as a validation
    // error.
    val element = requestPsiPointer.element
                  ?: throw HttpRequestValidationException(GrpcBundle.message("dialog.message.unable.to.access.request"))
    return assembleRequestInput(element, substitutor)
  }

  override fun getRequestType(): Class<GrpcRequest> = GrpcRequest::class.java

}
