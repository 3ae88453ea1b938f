// Stand-in for the HTTP client plug-in's common request execution API.
package com.intellij.httpClient.execution.common

import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.flow.Flow

interface CommonClientRequest {
  val URL: String?
  val scheme: String?
  val textToSend: String?
  val httpMethod: String
}

interface CommonClientResponse {
  val body: CommonClientResponseBody
  var executionTime: Long?
  val statusPresentation: String? get() = null
}

interface CommonClientBodyFileHint {
  val fileTypeHint: FileType?
  val fileExtensionHint: String?
  val fileNameHint: String?
}

sealed interface CommonClientResponseBody {
  class Text(val text: String, val fileHint: CommonClientBodyFileHint) : CommonClientResponseBody

  class TextStream(val messages: Flow<Message>, val fileHint: CommonClientBodyFileHint) : CommonClientResponseBody {
    sealed interface Message {
      sealed interface Content : Message {
        class Complete(val text: String) : Content
      }

      sealed interface ConnectionClosed : Message {
        object End : ConnectionClosed
        class WithError(val error: Throwable) : ConnectionClosed
      }
    }
  }
}

abstract class RequestConverter<T : CommonClientRequest> {
  abstract fun psiToCommonRequest(requestPsiPointer: SmartPsiElementPointer<HttpRequest?>, substitutor: HttpRequestVariableSubstitutor): T
  abstract fun toExternalFormInner(request: T, fileName: String?): String
  abstract fun getRequestType(): Class<T>
}

class RequestContext(val debugMode: Boolean, val method: String?, val scheme: String?)

class RunContext(val project: Project)

interface RequestHandler<T : CommonClientRequest> {
  fun prepareExecutionEnvironment(request: T, runContext: RunContext)
  fun execute(request: T, runContext: RunContext): CommonClientResponse
}

interface RequestExecutionSupport<T : CommonClientRequest> {
  fun canProcess(requestContext: RequestContext): Boolean
  fun getRequestHandler(): RequestHandler<T>
  fun getRequestConverter(): RequestConverter<T>
  fun supportedMethods(project: Project?): Collection<String>
  fun supportedMethods(): Collection<String>
  fun getSupportedSchemes(): List<String>
  fun getNeedsScheme(): Boolean
}
