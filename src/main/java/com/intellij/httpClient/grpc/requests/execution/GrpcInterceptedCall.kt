package com.intellij.httpClient.grpc.requests.execution

import io.grpc.ClientCall
import io.grpc.ForwardingClientCall
import io.grpc.Metadata

/**
 * Adds the given metadata to the call's headers when the call starts.
 */
internal class GrpcInterceptedCall<RequestType, ResponseType>(
  private val metadata: Metadata,
  call: ClientCall<RequestType, ResponseType>,
) : ForwardingClientCall.SimpleForwardingClientCall<RequestType, ResponseType>(call) {

  override fun start(responseListener: Listener<ResponseType>, headers: Metadata) {
    // merge appends, so a key already in the headers keeps its values and gains these.
    headers.merge(metadata)
    super.start(responseListener, headers)
  }
}
