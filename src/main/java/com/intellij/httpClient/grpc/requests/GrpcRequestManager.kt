/*
 * Runs one gRPC request to completion on the calling thread and stamps the response with how long
 * it took. A request whose methodFqn is REFLECTION_API_FQN goes to the reflection executor. Any
 * other request goes to the local-file executor. Before that executor is built, it gets a
 * descriptor from the server's reflection when the project's proto index has no method with that
 * name, and null when the index has one. That lookup sends its own reflection request back through
 * executeCallSynchronously, so the two methods call each other.
 */
package com.intellij.httpClient.grpc.requests

import com.google.protobuf.Descriptors.FileDescriptor
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.grpc.requests.execution.GrpcLocalFileBasedRequestExecutor
import com.intellij.httpClient.grpc.requests.execution.GrpcReflectionRequestExecutor
import com.intellij.httpClient.grpc.requests.execution.GrpcReflectionResponse
import com.intellij.httpClient.grpc.requests.execution.REFLECTION_API_FQN
import com.intellij.httpClient.grpc.requests.execution.findProtoDescriptorsWithSymbolRequest
import com.intellij.httpClient.grpc.restClient.execution.GrpcReflectionWrappingRequest
import com.intellij.httpClient.grpc.restClient.execution.GrpcRequest
import com.intellij.httpClient.grpc.restClient.url.asFqnPrefix
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.protobuf.lang.stub.ProtoFileAccessor

@Service(Service.Level.PROJECT)
class GrpcRequestManager(private val project: Project) {

  /**
   * Reflection API calls go to the reflection executor; any other call is built from the project's
   * .proto file, or from the server's reflection when no .proto of the project declares the method.
   */
  fun executeCallSynchronously(request: GrpcRequest): CommonClientResponse {
    // The clock starts before the descriptor lookup. A local-file call's executionTime therefore
    // includes any reflection round trip made to describe it.
    val startTime = System.currentTimeMillis()
    val executor = if (request.methodFqn == REFLECTION_API_FQN) {
      GrpcReflectionRequestExecutor(request, givenParsedRequest = (request as? GrpcReflectionWrappingRequest)?.effectiveRequest)
    }
    else {
      GrpcLocalFileBasedRequestExecutor(request, project = project, givenFileDescriptor = findDescriptorByReflection(request))
    }
    return executor.executeUnsafe().apply { executionTime = System.currentTimeMillis() - startTime }
  }

  private fun findDescriptorByReflection(request: GrpcRequest): FileDescriptor? {
    // A method known to the project's proto index gives null here, so the executor works without a
    // reflected descriptor. The index lookup runs inside a read action, as platform PSI access
    // requires.
    if (runReadAction { project.service<ProtoFileAccessor>().findMethodByFqn(request.methodFqn) } != null) return null
    val reflectionRequest = GrpcReflectionWrappingRequest(request.host, request.port, request.scheme,
                                                          findProtoDescriptorsWithSymbolRequest(request.methodFqn.asFqnPrefix()))
    // This nested call reaches the reflection branch, and stops recursing, only if the wrapping
    // request's methodFqn equals REFLECTION_API_FQN. The cast throws if the response is of any
    // other type. The nested call sets executionTime on this response, which is then thrown away.
    val response = executeCallSynchronously(reflectionRequest) as GrpcReflectionResponse
    return response.lazyParseableReflectionResponse.selfContainedDescriptor()
  }
}
