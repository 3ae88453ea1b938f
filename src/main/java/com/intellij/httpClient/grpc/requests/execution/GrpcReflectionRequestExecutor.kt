/*
 * Runs a server reflection query over gRPC and packages the first reply as a response. It sends
 * either the request passed to the constructor or one parsed from the request body. It then
 * completes the client stream at once and waits up to five seconds for a reply. The reply is kept
 * both as pretty JSON text and wrapped in LazyParseableReflectionResponse.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.httpClient.grpc.requests.RejectedRPCException
import com.intellij.httpClient.grpc.restClient.execution.GrpcRequest
import io.grpc.Channel
import io.grpc.MethodDescriptor
import io.grpc.reflection.v1alpha.ServerReflectionGrpc
import io.grpc.reflection.v1alpha.ServerReflectionRequest
import io.grpc.reflection.v1alpha.ServerReflectionResponse
import java.util.concurrent.TimeUnit

internal class GrpcReflectionRequestExecutor(
  originalRequest: GrpcRequest,
  givenChannel: Channel? = null,
  private val givenParsedRequest: ServerReflectionRequest? = null,
) : GrpcTypedRequestExecutorBase<ServerReflectionRequest, ServerReflectionResponse>(originalRequest, givenChannel) {

  override val methodDescriptor: MethodDescriptor<ServerReflectionRequest, ServerReflectionResponse> =
    ServerReflectionGrpc.getServerReflectionInfoMethod()

  override fun executeBidiStreamingCall(): GrpcReflectionResponse {
    // The stub runs on the intercepted channel, so user-defined metadata is attached to the
    // reflection call as well.
    val channelWithMetadata = wrapChannelAndMetadata()

    val request = givenParsedRequest ?: assembleReflectionRequest()
    val responseCollector = FirstResponseCollector()
    ServerReflectionGrpc.newStub(channelWithMetadata).serverReflectionInfo(responseCollector).apply {
      onNext(request)
      onCompleted()
    }
    // A null result means no reply arrived in time; it is reported as a rejected RPC that names
    // the request's authority.
    val response = responseCollector.waitForResponseOrNull(5, TimeUnit.SECONDS)
                   ?: throw RejectedRPCException(GrpcBundle.message("request.execution.connection.timeout.for.address.0", originalRequest.authority))

    return GrpcReflectionResponse(
      rawResponse = response.prettify(),
      lazyParseableReflectionResponse = LazyParseableReflectionResponse(response)
    )
  }

  private fun assembleReflectionRequest(): ServerReflectionRequest {
    val dynamicRequest = buildGenericMessage(ServerReflectionRequest.getDescriptor())
    return ServerReflectionRequest.newBuilder().mergeFrom(dynamicRequest).build()
  }
}
