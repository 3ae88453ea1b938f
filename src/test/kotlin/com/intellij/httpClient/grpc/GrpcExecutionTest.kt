/*
 * Runs request files end to end through runRequestFile, against one DemoServer that serves the
 * whole class and is shut down after all tests. Each file's {{port}} variable is mapped to the
 * server's port or to another chosen port, and the tests look for substrings in the printed
 * output. Most cases share one lazy run of stubs/demo/requests.http. Its output is split on "###
 * ", and the text before the first marker is dropped. The order of requests in that file must
 * therefore match the demo indices used below.
 */
package com.intellij.httpClient.grpc

import com.intellij.httpClient.grpc.requests.execution.GrpcSharedChannelPool
import com.intellij.httpClient.grpc.restClient.execution.GrpcRequestIdentity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import runner.DemoServer
import runner.runRequestFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText

/** Runs request files through the plug-in as the runner loads it, against the demo server. */
class GrpcExecutionTest {
  companion object {
    /**
     * The server is started with port 0, and the port actually used is read back from server.port.
     */
    private val server = DemoServer.start(0)

    /** The output of each request of stubs/demo/requests.http, in order. */
    private val demo by lazy { run(File("stubs/demo/requests.http")).split("### ").drop(1) }

    /**
     * Everything runRequestFile prints goes into an in-memory buffer and is returned as one
     * string.
     */
    fun run(file: File, port: Int = server.port): String =
      ByteArrayOutputStream().also { runRequestFile(file, mapOf("port" to "$port"), false, PrintStream(it)) }.toString()

    @AfterAll
    @JvmStatic
    fun stopServer() {
      server.shutdownNow()
    }
  }

  /**
   * Passing the text as the failure message shows the whole output when the part is missing.
   */
  private fun assertContains(text: String, part: String) = assertTrue(part in text, text)

  @Test
  fun `a unary call described by the project's proto returns the server's JSON answer`() =
    assertContains(demo[0], "\"responseMessage\": \"Hello, world\"")

  /**
   * (?s) lets .* span line breaks, so the three messages must appear in this order, followed by
   * the end marker.
   */
  @Test
  fun `a server-streaming call shows every message, then the end`() =
    assertTrue(Regex("(?s)\"one\".*\"two\".*\"three\".*\\(end of stream\\)").containsMatchIn(demo[1]), demo[1])

  @Test
  fun `a call without a local proto is described by the server's reflection`() = assertContains(demo[2], "\"status\": \"SERVING\"")

  @Test
  fun `the reflection API lists the services`() {
    assertContains(demo[3], "\"name\": \"grpc.testing.SimpleService\"")
    assertContains(demo[3], "\"name\": \"grpc.health.v1.Health\"")
  }

  @Test
  fun `headers arrive as metadata, -bin values base64-decoded`() = assertContains(demo[4], "x-note-bin: hello binary, x-user: alice")

  @Test
  fun `failures come back as rejected calls with their messages`(@TempDir dir: Path) {
    assertContains(demo[5], "error: Unable to build a message from the request body")
    // The copied proto declares SimpleService, so of these requests only grpc.testing.Nowhere is
    // unknown to the project.
    Files.copy(Path.of("stubs/demo/simple.proto"), dir.resolve("simple.proto"))
    val requests = dir.resolve("failures.http").apply {
      writeText("GRPC localhost:{{port}}/grpc.testing.SimpleService/ClientStreamingRpc\n###\n" +
                "GRPC localhost:{{port}}/grpc.testing.SimpleService/Missing\n###\nGRPC localhost:{{port}}/grpc.testing.Nowhere/Call")
    }.toFile()
    val output = run(requests)
    assertContains(output, "error: Unsupported method type CLIENT_STREAMING is called")
    assertContains(output, "error: Method grpc.testing.SimpleService.Missing is not found in the proto descriptor")
    assertContains(output, "error: No proto file found for method grpc.testing.Nowhere.Call")
    // Binding port 0 and closing the socket straight away gives a port that was just free, so
    // connecting to it is refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    assertContains(run(requests, closedPort), "error: Connection refused: localhost:$closedPort")
    val reflectionFirst = dir.resolve("reflection.http").apply { writeText("GRPC localhost:{{port}}/grpc.testing.Nowhere/Call") }.toFile()
    // This socket accepts connections but never answers. The reflection lookup, the first network
    // step for a method without a local proto, therefore times out instead of being refused.
    ServerSocket(0).use { silent ->
      assertContains(run(reflectionFirst, silent.localPort), "error: Connection timeout for address localhost:${silent.localPort}")
    }
  }

  @Test
  fun `one channel per host, port and security, shut down when the application is disposed`() {
    // Identities equal in security, host and port share one channel. A secure identity on the same
    // host and port gets a different channel.
    val pool = service<GrpcSharedChannelPool>()
    val channel = pool.getOrCreateChannel(GrpcRequestIdentity(false, "localhost", server.port))
    assertSame(channel, pool.getOrCreateChannel(GrpcRequestIdentity(false, "localhost", server.port)))
    assertNotSame(channel, pool.getOrCreateChannel(GrpcRequestIdentity(true, "localhost", server.port)))
    // Disposing the application must shut down the channels the pool created.
    ApplicationManager.getApplication().dispose()
    assertTrue(channel.isShutdown)
  }
}
