// Stand-in for the IDE hosting the plug-in: loads it through META-INF/plugin.xml and runs a request file as the HTTP client would.
// Usage: Runner [request-file] [name=value ...]; {{name}} in the file takes the value.
package runner

import com.intellij.httpClient.execution.common.CommonClientRequest
import com.intellij.httpClient.execution.common.CommonClientResponseBody.Text
import com.intellij.httpClient.execution.common.CommonClientResponseBody.TextStream
import com.intellij.httpClient.execution.common.CommonClientResponseBody.TextStream.Message
import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.common.RunContext
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestPsiFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import java.io.File
import java.io.PrintStream
import javax.xml.parsers.DocumentBuilderFactory

/** The plug-in as the application loaded it: an instance of every extension its plugin.xml lists. */
class Plugin {
  private val loader = javaClass.classLoader
  private val descriptor = xml("META-INF/plugin.xml")

  val extensions: List<Any> = descriptor.elements("extensions").flatMap { it.elements("*") }
    .map { it.getAttribute("implementation").ifEmpty { it.getAttribute("implementationClass") } }
    .filter { it.isNotEmpty() }
    .map { loader.loadClass(it).getDeclaredConstructor().apply { isAccessible = true }.newInstance() }

  init {
    extensions.filterIsInstance<PsiReferenceContributor>().forEach { it.registerReferenceProviders(service()) }
  }

  inline fun <reified T> all(): List<T> = extensions.filterIsInstance<T>()

  private fun xml(path: String): Element =
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(loader.getResourceAsStream(path)).documentElement
}

private fun Element.elements(tag: String): List<Element> = getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

fun runRequestFile(file: File, variables: Map<String, String>, out: PrintStream) {
  val plugin = service<Plugin>()
  val project = Project(file.absoluteFile.parent)
  val substitutor = HttpRequestVariableSubstitutor(variables)
  for (request in HttpRequestPsiFile(project, VirtualFile(file.toPath())).requests) {
    out.println("### ${request.httpMethod} ${request.requestTarget.text}")
    val context = RequestContext(false, request.httpMethod, request.scheme)
    val support = plugin.all<RequestExecutionSupport<*>>().firstOrNull { it.canProcess(context) }
    if (support == null) out.println("no execution support") else execute(support, request, substitutor, RunContext(project), file.name, out)
  }
}

private fun <T : CommonClientRequest> execute(support: RequestExecutionSupport<T>, request: HttpRequest, substitutor: HttpRequestVariableSubstitutor,
                                              context: RunContext, fileName: String, out: PrintStream) {
  try {
    val converter = support.getRequestConverter()
    val commonRequest = converter.psiToCommonRequest(object : SmartPsiElementPointer<HttpRequest?> { override val element = request }, substitutor)
    out.println(converter.toExternalFormInner(commonRequest, fileName))
    val handler = support.getRequestHandler()
    handler.prepareExecutionEnvironment(commonRequest, context)
    val response = handler.execute(commonRequest, context)
    when (val body = response.body) {
      is Text -> out.println(body.text.trimEnd() + "\n(" + listOfNotNull(response.statusPresentation, "${response.executionTime} ms").joinToString() + ")")
      is TextStream -> runBlocking {
        body.messages.transformWhile { emit(it); it !is Message.ConnectionClosed }.collect { message ->
          out.println(when (message) {
            is Message.Content.Complete -> message.text.trimEnd()
            Message.ConnectionClosed.End -> "(end of stream)"
            is Message.ConnectionClosed.WithError -> "error: ${message.error.message}"
          })
        }
      }
    }
  }
  catch (e: Exception) {
    out.println("error: ${e.message}")
  }
}

fun main(args: Array<String>) {
  val (assignments, files) = args.partition { '=' in it }
  try {
    runRequestFile(File(files.single()), assignments.associate { it.substringBefore('=') to it.substringAfter('=') }, System.out)
  }
  finally {
    ApplicationManager.getApplication().dispose()
  }
}
