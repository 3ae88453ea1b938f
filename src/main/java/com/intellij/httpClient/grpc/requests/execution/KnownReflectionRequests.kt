/*
 * Names the v1alpha server reflection service and method, and builds two reflection requests: one
 * asking the server to list its services and one asking for the proto file that defines a fully
 * qualified symbol.
 */
package com.intellij.httpClient.grpc.requests.execution

import io.grpc.reflection.v1alpha.ServerReflectionRequest

const val REFLECTION_API_SERVICE_FQN = "grpc.reflection.v1alpha.ServerReflection"
const val REFLECTION_API_METHOD_FQN = "ServerReflectionInfo"
const val REFLECTION_API_FQN = "$REFLECTION_API_SERVICE_FQN.$REFLECTION_API_METHOD_FQN"

fun listServicesRequest(): ServerReflectionRequest {
  return ServerReflectionRequest.newBuilder().setListServices("true").build()
}

fun findProtoDescriptorsWithSymbolRequest(searchedFqn: String): ServerReflectionRequest {
  return ServerReflectionRequest.newBuilder().setFileContainingSymbol(searchedFqn).build()
}
