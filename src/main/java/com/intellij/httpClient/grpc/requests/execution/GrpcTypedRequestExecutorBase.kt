/*
 * Routes a typed gRPC call to a handler chosen by the kind of method being invoked. Subclasses
 * supply the MethodDescriptor and override only the handlers for the call kinds they support. Any
 * handler left unoverridden, and any method type outside the four known kinds, ends in a
 * RejectedRPCException whose localized message names that type.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.httpClient.grpc.requests.RejectedRPCException
import com.intellij.httpClient.grpc.restClient.execution.GrpcRequest
import io.grpc.Channel
import io.grpc.MethodDescriptor

internal abstract class GrpcTypedRequestExecutorBase<RequestType : Any, ResponseType : Any>(
  originalRequest: GrpcRequest,
  givenChannel: Channel? = null
) : GrpcRequestExecutor(originalRequest, givenChannel) {

  protected abstract val methodDescriptor: MethodDescriptor<RequestType, ResponseType>

  @Throws(RejectedRPCException::class)
  override fun executeUnsafe(): CommonClientResponse {
    // The type is read from methodDescriptor on each call, so a subclass must have it ready before
    // executeUnsafe runs; for example, a SERVER_STREAMING descriptor goes to
    // executeServerStreamingCall.
    return when (methodDescriptor.type) {
      MethodDescriptor.MethodType.UNARY           -> executeUnaryCall()
      MethodDescriptor.MethodType.CLIENT_STREAMING -> executeClientStreamingCall()
      MethodDescriptor.MethodType.SERVER_STREAMING -> executeServerStreamingCall()
      MethodDescriptor.MethodType.BIDI_STREAMING   -> executeBidiStreamingCall()
      else -> throw RejectedRPCException(GrpcBundle.message("unsupported.method.type.0.is.called", methodDescriptor.type))
    }
  }

  protected open fun executeUnaryCall(): CommonClientResponse = unsupportedRpcType()

  protected open fun executeClientStreamingCall(): CommonClientResponse = unsupportedRpcType()

  protected open fun executeServerStreamingCall(): CommonClientResponse = unsupportedRpcType()

  protected open fun executeBidiStreamingCall(): CommonClientResponse = unsupportedRpcType()

  @Throws(RejectedRPCException::class)
  private fun unsupportedRpcType(): Nothing =
    throw RejectedRPCException(GrpcBundle.message("unsupported.method.type.0.is.called", methodDescriptor.type))
}
