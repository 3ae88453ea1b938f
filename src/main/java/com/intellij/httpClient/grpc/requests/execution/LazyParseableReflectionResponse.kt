/*
 * Wraps one server reflection response and reads its parts only when asked: the error message, the
 * listed service names, or the file descriptors, which are parsed from their serialized bytes on
 * every call.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.google.protobuf.DescriptorProtos
import com.google.protobuf.Descriptors
import com.intellij.httpClient.grpc.requests.assembleSelfContainedBinaryForPrimaryProto
import io.grpc.reflection.v1alpha.ServerReflectionResponse

class LazyParseableReflectionResponse(private val reflectionResponse: ServerReflectionResponse) {

  fun errorOrNull(): String? =
    reflectionResponse.errorResponse.errorMessage

  fun allProtoDescriptors(): List<DescriptorProtos.FileDescriptorProto> {
    return reflectionResponse.fileDescriptorResponse?.fileDescriptorProtoList
             ?.map { DescriptorProtos.FileDescriptorProto.parseFrom(it) } ?: emptyList()
  }

  fun allServicesList(): List<String> {
    return (reflectionResponse.listServicesResponse?.serviceList ?: emptyList()).map { it.name }
  }

  fun selfContainedDescriptor(): Descriptors.FileDescriptor? {
    // The first descriptor in the response is taken as the primary proto. With no descriptors the
    // result is null; otherwise the list is parsed a second time for the assembly.
    val mainProtoFileName = allProtoDescriptors().firstOrNull()?.name ?: return null
    return assembleSelfContainedBinaryForPrimaryProto(
      primaryProtoName = mainProtoFileName,
      protoFileList = allProtoDescriptors()
    )
  }
}
