/*
 * Attaches user-defined gRPC metadata to each outgoing call. For every intercepted call it builds
 * a fresh Metadata object from the request's key/value pairs. Keys ending in "-bin" go through
 * base64 decoding and the binary marshaller, and all other keys go through the ASCII string
 * marshaller. The metadata is then handed, together with the next channel's call, to
 * GrpcInterceptedCall.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.intellij.httpClient.grpc.restClient.execution.GrpcRequest
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import java.util.Base64

class GrpcMetadataInterceptor(private val grpcRequest: GrpcRequest) : ClientInterceptor {

  override fun <DynamicRequest, DynamicResponse> interceptCall(
    method: MethodDescriptor<DynamicRequest, DynamicResponse>?,
    callOptions: CallOptions?,
    next: Channel,
  ): ClientCall<DynamicRequest, DynamicResponse> {
    val interceptedCall = next.newCall(method, callOptions)
    // The metadata is rebuilt for every call, so an invalid key or a bad base64 value throws from
    // interceptCall itself.
    val metadata = assembleUserDefinedMetadata()

    return GrpcInterceptedCall(metadata, interceptedCall)
  }

  private fun assembleUserDefinedMetadata() = Metadata().apply {
    grpcRequest.metadata.forEach { updateMetadataEntry(this, it.key, it.value) }
  }

  // Keys with the "-bin" suffix carry base64-encoded binary values
  private fun updateMetadataEntry(metadata: Metadata, key: String, value: String) {
    if (key.endsWith("-bin")) {
      metadata.updateWith(mapBinaryMetadata(key, value))
    } else {
      metadata.updateWith(mapStringMetadata(key, value))
    }
  }

  private fun <T> Metadata.updateWith(keyValue: Pair<Metadata.Key<T>, T>) {
    put(keyValue.first, keyValue.second)
  }

  /**
   * For example, key "trace-bin" with value "AQI=" is stored as the two bytes 0x01 0x02.
   */
  private fun mapBinaryMetadata(key: String, base64EncodedValue: String): Pair<Metadata.Key<ByteArray>, ByteArray> {
    // Throws IllegalArgumentException on input that is not valid base64.
    val decodedValue = Base64.getDecoder().decode(base64EncodedValue)
    return Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER) to decodedValue
  }

  private fun mapStringMetadata(key: String, value: String) = Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER) to value
}
