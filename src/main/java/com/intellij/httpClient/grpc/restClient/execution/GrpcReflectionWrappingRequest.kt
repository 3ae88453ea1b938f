package com.intellij.httpClient.grpc.restClient.execution

import io.grpc.reflection.v1alpha.ServerReflectionRequest

/**
 * Calls the server reflection method with an empty body and no metadata. The reflection message
 * travels in effectiveRequest.
 */
class GrpcReflectionWrappingRequest(
  host: String,
  port: Int,
  scheme: String,
  val effectiveRequest: ServerReflectionRequest?,
) : GrpcRequest(
  "$host:$port/grpc.reflection.v1alpha.ServerReflection.ServerReflectionInfo",
  scheme,
  host,
  port,
  "grpc.reflection.v1alpha.ServerReflection.ServerReflectionInfo",
  "",
  mapOf()
)
