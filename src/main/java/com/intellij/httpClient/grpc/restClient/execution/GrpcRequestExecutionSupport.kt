/*
 * Defines the gRPC method and scheme names, which are stored without "://".
 * GrpcRequestExecutionSupport decides which requests it takes and hands out a new handler and
 * converter on each call.
 */
package com.intellij.httpClient.grpc.restClient.execution

import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.common.RequestHandler
import com.intellij.openapi.project.Project

const val GRPC_METHOD = "GRPC"

const val GRPC_SCHEME = "grpc"
const val GRPCS_SCHEME = "grpcs"

/** Without scheme delimiters */
val SECURE_GRPC_SCHEMES_TRIMMED: Collection<String> = setOf("https", GRPCS_SCHEME)

/** Without scheme delimiters */
val GRPC_SCHEMES_TRIMMED = listOf(GRPC_SCHEME, GRPCS_SCHEME)

/** Without scheme delimiters */
val HTTP_SCHEMES_TRIMMED = listOf("http", "https")

class GrpcRequestExecutionSupport : RequestExecutionSupport<GrpcRequest> {

  override fun canProcess(requestContext: RequestContext): Boolean {
    // Never claims a request in debug mode. Otherwise it claims any request using the GRPC method
    // or a grpc or grpcs scheme; an https URL with another method is left to other handlers.
    return !requestContext.debugMode && (
      requestContext.method == GRPC_METHOD ||
      requestContext.scheme in GRPC_SCHEMES_TRIMMED
    )
  }

  override fun getRequestHandler(): RequestHandler<GrpcRequest> = GrpcRequestHandler()

  override fun getRequestConverter(): RequestConverter<GrpcRequest> = GrpcRequestConverter()

  override fun supportedMethods(project: Project?): Collection<String> = listOf(GRPC_METHOD)

  override fun supportedMethods(): Collection<String> = supportedMethods(null)

  // http and https are accepted alongside grpc and grpcs. Of these, https and grpcs lead to a
  // secure identity.
  override fun getSupportedSchemes(): List<String> = GRPC_SCHEMES_TRIMMED + HTTP_SCHEMES_TRIMMED

  override fun getNeedsScheme(): Boolean = false

}
