/*
 * Runs a request through the project's GrpcRequestManager service and returns its response
 * synchronously. Any exception is rethrown as a RejectedRPCException carrying a readable message.
 */
package com.intellij.httpClient.grpc.restClient.execution

import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.RequestHandler
import com.intellij.httpClient.execution.common.RunContext
import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.httpClient.grpc.requests.GrpcRequestManager
import com.intellij.httpClient.grpc.requests.RejectedRPCException

class GrpcRequestHandler : RequestHandler<GrpcRequest> {

  override fun prepareExecutionEnvironment(request: GrpcRequest, runContext: RunContext) {
    // Nothing to prepare
  }

  override fun execute(request: GrpcRequest, runContext: RunContext): CommonClientResponse {
    try {
      // The manager service is looked up from the run context's project on every call.
      val service = runContext.project.getService(GrpcRequestManager::class.java)
      return service.executeCallSynchronously(request)
    } catch (e : Exception) {
      val cause = e.cause
      // Branch order matters. An existing RejectedRPCException is rethrown unchanged. A
      // ConnectException, whether direct or as the cause, reports the authority, such as
      // "localhost:50051". Otherwise the cause's message is preferred over the outer one, and a
      // null message becomes empty.
      throw when {
        e is RejectedRPCException -> e
        e is java.net.ConnectException -> RejectedRPCException(GrpcBundle.message("connection.refused.0", request.authority), e)
        cause is java.net.ConnectException -> RejectedRPCException(GrpcBundle.message("connection.refused.0", request.authority), cause)
        cause != null -> RejectedRPCException(GrpcBundle.message("request.ended.with.exception.0", cause.message ?: ""), cause)
        else -> RejectedRPCException(GrpcBundle.message("request.ended.with.exception.0", e.message ?: ""), e)
      }
    }

  }
}
