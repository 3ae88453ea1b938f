// Stand-in for the IDE hosting the plug-in: loads it through META-INF/plugin.xml and runs a request file as the HTTP client would.
// Usage: Runner [request-file] [name=value ...] [--fix]; {{name}} in the file takes the value, --fix applies each problem's
// first fix to the file. Without a file it lists the "add request" templates and the collections.
package runner

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.httpClient.actions.AddRequestTemplateProvider
import com.intellij.httpClient.actions.HttpRequestOpenCollectionExternalProvider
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
import com.intellij.httpClient.injection.http.request.ImplicitMimeTypeProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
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

  /**
   * Every extension is created here at once and used whatever its extension point, language or
   * order attributes; the platform creates extensions lazily, per extension point, and honors
   * those attributes.
   */
  val extensions: List<Any> = descriptor.elements("extensions").flatMap { it.elements("*") }
    .map { it.getAttribute("implementation").ifEmpty { it.getAttribute("implementationClass") } }
    .filter { it.isNotEmpty() }
    .map { loader.loadClass(it).getDeclaredConstructor().apply { isAccessible = true }.newInstance() }

  init {
    extensions.filterIsInstance<PsiReferenceContributor>().forEach { it.registerReferenceProviders(service()) }
  }

  inline fun <reified T> all(): List<T> = extensions.filterIsInstance<T>()

  /** The text of a template from the live template files that plugin.xml lists. */
  fun liveTemplate(group: String, name: String): String? = descriptor.elements("defaultLiveTemplates")
    .map { xml(it.getAttribute("file").removePrefix("/")) }
    .filter { it.tagName == "templateSet" && it.getAttribute("group") == group }
    .flatMap { it.elements("template") }
    .firstOrNull { it.getAttribute("name") == name }?.getAttribute("value")

  private fun xml(path: String): Element =
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(loader.getResourceAsStream(path)).documentElement
}

private fun Element.elements(tag: String): List<Element> = getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

fun runRequestFile(file: File, variables: Map<String, String>, fix: Boolean, out: PrintStream) {
  val plugin = service<Plugin>()
  val project = Project(file.absoluteFile.parent)
  val substitutor = HttpRequestVariableSubstitutor(variables)
  val psiFile = HttpRequestPsiFile(project, VirtualFile(file.toPath()))
  val problems = plugin.all<LocalInspectionTool>().flatMap { it.checkFile(psiFile, InspectionManager(), false).orEmpty().asList() }
  for (request in psiFile.requests) {
    out.println("### ${request.httpMethod} ${request.requestTarget.text}")
    plugin.all<ImplicitMimeTypeProvider>().firstNotNullOfOrNull { it.getRequestPayloadMimeType(request) }?.let { out.println("body: $it") }
    request.requestTarget.references.forEach { out.println("segment ${it.value} -> ${describe(it.resolve())}") }
    problems.filter { it.psiElement.parent == request }
      .forEach { problem -> out.println("problem: ${problem.descriptionTemplate}; fixes: ${problem.fixes.joinToString { it.getFamilyName() }}") }
    val context = RequestContext(false, request.httpMethod, request.scheme)
    val support = plugin.all<RequestExecutionSupport<*>>().firstOrNull { it.canProcess(context) }
    if (support == null) out.println("no execution support") else execute(support, request, substitutor, RunContext(project), file.name, out)
  }
  if (fix && problems.isNotEmpty()) {
    problems.sortedByDescending { it.psiElement.textRange.startOffset }.forEach { it.fixes.first().applyFix(project, it) }
    file.writeText(psiFile.viewProvider.document.text)
    out.println("fixed ${problems.size} problem(s) in ${file.name}")
  }
}

/** The file and line a reference resolves to. */
private fun describe(element: PsiElement?): String {
  val file = element?.containingFile ?: return "unresolved"
  return "${file.virtualFile.name}:${file.text.take(element.textRange.startOffset).count { it == '\n' } + 1}"
}

fun printCatalog(out: PrintStream) {
  val plugin = service<Plugin>()
  plugin.all<AddRequestTemplateProvider>().flatMap { it.provideTemplates() }.forEach {
    out.println("template ${it.templateName} (${it.label}):\n${plugin.liveTemplate(it.templateGroup, it.templateName)}")
  }
  plugin.all<HttpRequestOpenCollectionExternalProvider>().flatMap { it.provideCollectionFiles().entries }.forEach {
    out.println("collection ${it.key}: ${it.value.path}")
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
  val (assignments, files) = args.filter { it != "--fix" }.partition { '=' in it }
  try {
    val variables = assignments.associate { it.substringBefore('=') to it.substringAfter('=') }
    if (files.isEmpty()) printCatalog(System.out) else runRequestFile(File(files.single()), variables, "--fix" in args, System.out)
  }
  finally {
    ApplicationManager.getApplication().dispose()
  }
}
