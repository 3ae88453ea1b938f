package com.intellij.httpClient.grpc.requests

import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors.FileDescriptor
import com.intellij.httpClient.grpc.requests.execution.extractImportPathsToDisk
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

/**
 * Compiles the proto file with protoc, every import path of the project given to it; a protoc
 * failure is rejected with protoc's message.
 */
fun createBinaryProtoDescriptor(virtualFile: VirtualFile, project: Project): FileDescriptor? {
  // The descriptor set goes to a temporary file, which the finally block deletes whether protoc
  // succeeds or not.
  val descriptorSetFile = Files.createTempFile("grpc", ".desc")
  try {
    // --include_imports puts every imported file in the set, so the descriptor can be built from
    // the set alone.
    val command = listOf("protoc", "--include_imports", "--descriptor_set_out=$descriptorSetFile") +
                  extractImportPathsToDisk(project).map { "-I$it" } + virtualFile.path
    // Error output is merged into the output, so a rejection carries protoc's error text.
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    // Reading all output before waitFor keeps protoc from blocking on a full pipe.
    val output = process.inputStream.bufferedReader().readText()
    if (process.waitFor() != 0) throw RejectedRPCException(output.trim())

    val protoFiles = FileDescriptorSet.parseFrom(Files.readAllBytes(descriptorSetFile)).fileList
    // Imports come first in the set; the compiled file itself is the last one its path ends with.
    val primaryProtoName = protoFiles.last { virtualFile.path.endsWith(it.name) }.name
    return assembleSelfContainedBinaryForPrimaryProto(primaryProtoName, protoFiles)
  }
  finally {
    Files.deleteIfExists(descriptorSetFile)
  }
}

/**
 * Builds each file after its dependencies, all of which must be in the list; null when the primary
 * file is not.
 */
fun assembleSelfContainedBinaryForPrimaryProto(primaryProtoName: String, protoFileList: List<FileDescriptorProto>): FileDescriptor? {
  val protosByName = protoFileList.associateBy { it.name }
  val built = HashMap<String, FileDescriptor>()
  // Memoised, so a file imported by several others is built once; a dependency missing from the
  // list makes getValue throw NoSuchElementException.
  fun build(name: String): FileDescriptor = built.getOrPut(name) {
    val proto = protosByName.getValue(name)
    FileDescriptor.buildFrom(proto, proto.dependencyList.map(::build).toTypedArray())
  }
  return if (primaryProtoName in protosByName) build(primaryProtoName) else null
}
