/*
 * Drives the plug-in's editor extensions as the runner's Plugin service finds them, on request
 * files parsed in a temporary project. parse writes requests.http next to a copy of
 * stubs/demo/simple.proto. The project built on that directory therefore holds the proto that URL
 * references resolve into. The tests mostly reach the plug-in through the extension interfaces
 * returned by plugin.all rather than through its own classes.
 */
package com.intellij.httpClient.grpc

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.httpClient.actions.AddRequestTemplateProvider
import com.intellij.httpClient.actions.HttpRequestOpenCollectionExternalProvider
import com.intellij.httpClient.http.request.psi.HttpRequestPsiFile
import com.intellij.httpClient.injection.http.request.ImplicitMimeTypeProvider
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import runner.Plugin
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText

/** The editor's parts of the plug-in, as the runner loads it. */
class GrpcEditorTest {
  @TempDir
  lateinit var dir: Path

  private val plugin = service<Plugin>()

  /**
   * Files.copy throws if simple.proto already exists, so parse can run only once for each test's
   * directory.
   */
  private fun parse(text: String): HttpRequestPsiFile {
    Files.copy(Path.of("stubs/demo/simple.proto"), dir.resolve("simple.proto"))
    val file = dir.resolve("requests.http").apply { writeText(text) }
    return HttpRequestPsiFile(Project(dir.toString()), VirtualFile(file))
  }

  @Test
  fun `URL segments resolve to the proto service and rpc, an unknown method to nothing`() {
    val (known, unknown) = parse("GRPC localhost:50051/grpc.testing.SimpleService/UnaryRpc\n###\n" +
                                 "GRPC grpc://localhost/grpc.testing.SimpleService/Missing").requests
    assertEquals(listOf(null, "SimpleService", "UnaryRpc"), known.requestTarget.references.map { it.resolve()?.text })
    assertEquals(listOf(null, "SimpleService", null), unknown.requestTarget.references.map { it.resolve()?.text })
  }

  @Test
  fun `a GRPC request's body is JSON`() {
    val requests = parse("GRPC localhost/a.B/C\n###\nPOST http://localhost/").requests
    // For each request, the first provider that gives a non-null mime type wins. No provider names
    // one for the POST request.
    val mimeTypes = requests.map { request -> plugin.all<ImplicitMimeTypeProvider>().firstNotNullOfOrNull { it.getRequestPayloadMimeType(request) } }
    assertEquals(listOf("application/json", null), mimeTypes)
  }

  @Test
  fun `the add-request template is a GRPC request`() {
    // single() also fails unless the providers offer exactly one template between them.
    val template = plugin.all<AddRequestTemplateProvider>().flatMap { it.provideTemplates() }.single()
    assertEquals("grpcr", template.templateName)
    // The template text is looked up by group and name, so the descriptor must name a registered
    // live template.
    assertTrue(plugin.liveTemplate(template.templateGroup, template.templateName)!!.startsWith("GRPC "))
  }

  @Test
  fun `the example collection is offered`() {
    val (name, file) = plugin.all<HttpRequestOpenCollectionExternalProvider>().single().provideCollectionFiles().entries.single()
    assertEquals("gRPC requests", name)
    assertTrue(file.readText().startsWith("### "))
  }

  @Test
  fun `a wrong scheme is flagged, and its fixes replace or remove it`() {
    val psiFile = parse("GRPC ws://localhost/a.B/C\n###\nGRPC wss://localhost/a.B/D\n###\nGRPC grpcs://localhost/a.B/E")
    // single() requires the plug-in to register exactly one local inspection. checkFile returns a
    // nullable array, hence the !!.
    val problems = plugin.all<LocalInspectionTool>().single().checkFile(psiFile, InspectionManager(), false)!!
    // Only ws and wss are reported. A present grpcs scheme is skipped by the filter, so grpcs must
    // be among the supported schemes.
    assertEquals(2, problems.size)
    assertEquals(listOf("Replace scheme with grpc", "Remove scheme"), problems[0].fixes.map { it.getFamilyName() })
    // The later request is fixed first. Its edit comes after the first target, so that target's
    // offsets are unchanged when its own fix runs.
    problems[1].fixes[1].applyFix(psiFile.project, problems[1])
    problems[0].fixes[0].applyFix(psiFile.project, problems[0])
    // ws became grpc, wss was removed together with its "://", and grpcs was left as written.
    assertEquals("GRPC grpc://localhost/a.B/C\n###\nGRPC localhost/a.B/D\n###\nGRPC grpcs://localhost/a.B/E", psiFile.viewProvider.document.text)
  }

  @Test
  fun `the procedure icon loads`() = assertEquals(16, HttpClientGrpcIcons.Procedure.iconWidth)
}
