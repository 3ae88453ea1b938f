/*
 * Request aimed at the reflection API with an empty body and no metadata; the reflection message,
 * possibly null, travels in effectiveRequest.
 */
package com.intellij.httpClient.grpc.restClient.execution

import com.intellij.httpClient.grpc.requests.execution.REFLECTION_API_FQN
import io.grpc.reflection.v1alpha.ServerReflectionRequest

class GrpcReflectionWrappingRequest(
  host: String,
  port: Int,
  scheme: String,
  val effectiveRequest: ServerReflectionRequest?,
) : GrpcRequest(
  "$host:$port/$REFLECTION_API_FQN",
  scheme,
  host,
  port,
  REFLECTION_API_FQN,
  "",
  mapOf()
)
