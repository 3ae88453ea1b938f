/*
 * Runs createBinaryProtoDescriptor, and with it protoc, on proto files written into a project
 * folder inside a per-test temporary directory. The success case combines an import from the
 * project with one found through a jar registered as an import path. It then checks that a type
 * from the jar is resolved inside the built descriptor. The failure case checks that protoc's own
 * message survives into the exception.
 */
package com.intellij.httpClient.grpc

import com.intellij.httpClient.grpc.requests.RejectedRPCException
import com.intellij.httpClient.grpc.requests.createBinaryProtoDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.protobuf.ide.settings.PbProjectSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class GrpcProtoDescriptorTest {
  @TempDir
  lateinit var dir: Path

  /**
   * The folder is created lazily, after JUnit has injected dir, which happens only after the test
   * object is built. The jar stays outside this folder.
   */
  private val projectDir by lazy { dir.resolve("project").createDirectories() }

  /**
   * Every proto gets the proto3 syntax line first, so the given text starts on its second line.
   */
  private fun writeProto(name: String, text: String) = projectDir.resolve(name).apply { writeText("syntax = \"proto3\";\n$text") }

  @Test
  fun `compiles a proto with its imports from the project and from a jar import path`() {
    val jar = dir.resolve("protos.jar")
    ZipOutputStream(Files.newOutputStream(jar)).use {
      it.putNextEntry(ZipEntry("lib/dep.proto"))
      it.write("syntax = \"proto3\";\npackage lib;\nmessage Dep {}".toByteArray())
    }
    val project = Project(projectDir.toString())
    PbProjectSettings.getInstance(project).importPathEntries += PbProjectSettings.ImportPathEntry("jar://$jar!/")
    writeProto("other.proto", "package demo;\nmessage Other {}")
    val main = writeProto("main.proto", "package demo;\nimport \"other.proto\";\nimport \"lib/dep.proto\";\nservice S { rpc M(Other) returns (lib.Dep); }")

    val descriptor = createBinaryProtoDescriptor(VirtualFile(main), project)!!

    // protoc names each file relative to the import path that holds it, so the name is main.proto
    // and not the absolute path.
    assertEquals("main.proto", descriptor.name)
    // lib.Dep resolves only if dep.proto was built first and passed in as a dependency of
    // main.proto.
    assertEquals("lib.Dep", descriptor.findServiceByName("S").methods.single().outputType.fullName)
  }

  @Test
  fun `a protoc failure is rejected with protoc's message`() {
    val main = writeProto("main.proto", "import \"missing.proto\";")
    val error = assertThrows<RejectedRPCException> { createBinaryProtoDescriptor(VirtualFile(main), Project(projectDir.toString())) }
    assertTrue("missing.proto" in error.message!!, error.message)
  }
}
