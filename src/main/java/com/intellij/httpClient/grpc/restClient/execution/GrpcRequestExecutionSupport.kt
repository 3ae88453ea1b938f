package com.intellij.httpClient.grpc.restClient.execution

import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.common.RequestHandler
import com.intellij.openapi.project.Project

class GrpcRequestExecutionSupport : RequestExecutionSupport<GrpcRequest> {

  override fun canProcess(requestContext: RequestContext): Boolean {
    // Debug runs are never handled here. Otherwise the GRPC method keyword or a grpc/grpcs scheme
    // is enough.
    return !requestContext.debugMode && (
      requestContext.method == GRPC_METHOD ||
      requestContext.scheme in GRPC_SCHEMES_TRIMMED
    )
  }

  override fun getRequestHandler(): RequestHandler<GrpcRequest> = GrpcRequestHandler()

  override fun getRequestConverter(): RequestConverter<GrpcRequest> = GrpcRequestConverter()

  override fun supportedMethods(project: Project?): Collection<String> = listOf(GRPC_METHOD)

  override fun supportedMethods(): Collection<String> = supportedMethods(null)

  /**
   * Lists http and https as well, but canProcess accepts those schemes only together with the GRPC
   * method.
   */
  override fun getSupportedSchemes(): List<String> = GRPC_SCHEMES_TRIMMED + HTTP_SCHEMES_TRIMMED

  override fun getNeedsScheme(): Boolean = false

}
