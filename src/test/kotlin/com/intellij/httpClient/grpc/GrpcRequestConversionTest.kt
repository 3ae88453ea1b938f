/*
 * Writes a request file holding one request, and turns that request into a GrpcRequest with
 * assembleRequestInput and a substitutor that maps port to 50051. The tests then check the
 * connection identity, the method name, the metadata and the body. {{port}} appears in the URL, a
 * header value and the body, which shows that substitution reaches each of them.
 */
package com.intellij.httpClient.grpc

import com.intellij.httpClient.grpc.restClient.execution.GrpcRequest
import com.intellij.httpClient.grpc.restClient.execution.GrpcRequestIdentity
import com.intellij.httpClient.grpc.restClient.execution.assembleRequestInput
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequestPsiFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class GrpcRequestConversionTest {
  @TempDir
  lateinit var dir: Path

  private fun convert(requestText: String): GrpcRequest {
    val file = dir.resolve("requests.http").apply { writeText(requestText) }
    val request = HttpRequestPsiFile(Project(dir.toString()), VirtualFile(file)).requests.single()
    return assembleRequestInput(request, HttpRequestVariableSubstitutor(mapOf("port" to "50051")))
  }

  @Test
  fun `secure schemes default to port 443 and a secure identity, other schemes to port 80`() {
    // grpcs and https both count as secure and default to port 443, while grpc is insecure and
    // defaults to 80.
    assertEquals(GrpcRequestIdentity(true, "example.com", 443), convert("GRPC grpcs://example.com/a.B/C").asIdentity())
    assertEquals(GrpcRequestIdentity(true, "example.com", 443), convert("GRPC https://example.com/a.B/C").asIdentity())
    assertEquals(GrpcRequestIdentity(false, "example.com", 80), convert("GRPC grpc://example.com/a.B/C").asIdentity())
  }

  @Test
  fun `a URL without scheme is plain grpc and its path becomes the method name`() {
    // With no scheme, the identity is insecure. The path /pkg.Service/Method becomes
    // pkg.Service.Method, and {{port}} becomes 50051 in the header value and the body.
    val request = convert("GRPC localhost:{{port}}/pkg.Service/Method\nx-user: {{port}}\n\n{\"a\": {{port}}}")
    assertEquals(GrpcRequestIdentity(false, "localhost", 50051), request.asIdentity())
    assertEquals("pkg.Service.Method", request.methodFqn)
    assertEquals(mapOf("x-user" to "50051"), request.metadata)
    assertEquals("{\"a\": 50051}", request.textToSend)
  }
}
