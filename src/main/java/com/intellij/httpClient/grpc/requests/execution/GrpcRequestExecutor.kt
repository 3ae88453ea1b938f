/*
 * Base for gRPC request executors. Subclasses implement executeUnsafe and use the helpers here for
 * two jobs: getting a channel that adds the request's metadata, and building a message from the
 * request's JSON body. The channel is either the one passed in or one taken from a shared pool by
 * the request's identity. It is resolved once, on first use, and reused for the executor's
 * lifetime.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.util.JsonFormat
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.httpClient.grpc.requests.RejectedRPCException
import com.intellij.httpClient.grpc.restClient.execution.GrpcRequest
import com.intellij.openapi.components.service
import io.grpc.Channel
import io.grpc.ClientInterceptor
import io.grpc.ClientInterceptors

internal abstract class GrpcRequestExecutor(
  protected val originalRequest: GrpcRequest,
  private val givenChannel: Channel? = null,
) {

  private val cachedChannel by lazy { givenChannel ?: createChannel() }

  @Throws(RejectedRPCException::class)
  abstract fun executeUnsafe(): CommonClientResponse

  protected fun wrapChannelAndMetadata(): Channel {
    val interceptors = arrayOf<ClientInterceptor>(GrpcMetadataInterceptor(originalRequest))
    return ClientInterceptors.intercept(cachedChannel, *interceptors)
  }

  private fun createChannel(): Channel = service<GrpcSharedChannelPool>().getOrCreateChannel(originalRequest.asIdentity())

  protected fun buildGenericMessage(messageDescriptor: Descriptors.Descriptor): DynamicMessage {
    val dynamicMessageBuilder = DynamicMessage.getDefaultInstance(messageDescriptor).toBuilder()
    try {
      // A blank body leaves the message at its default instance, with every field unset.
      if (originalRequest.textToSend.isNotBlank()) {
        JsonFormat.parser().merge(originalRequest.textToSend, dynamicMessageBuilder)
      }
    }
    catch (exception: InvalidProtocolBufferException) {
      // Malformed JSON, or fields unknown to the descriptor, become a rejected RPC with the parser
      // error as its cause.
      throw RejectedRPCException(GrpcBundle.message("unable.to.build.message.from.provided.request.body"), exception)
    }

    return dynamicMessageBuilder.build()
  }
}
