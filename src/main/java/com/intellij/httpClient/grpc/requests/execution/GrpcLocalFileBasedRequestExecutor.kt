/*
 * Runs gRPC calls whose message types come from a protobuf FileDescriptor. The descriptor is
 * either passed in or built from the project's proto file that declares the requested method. On
 * first use, the protobuf method is looked up and turned into a gRPC method descriptor with
 * DynamicMessage marshallers. Unary calls block and return one prettified JSON body.
 * Server-streaming calls wrap a blocking iterator in a flow that is shared lazily on the IO
 * dispatcher. A failed lookup or call creation surfaces as RejectedRPCException.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.google.protobuf.Descriptors.FileDescriptor
import com.google.protobuf.Descriptors.MethodDescriptor
import com.google.protobuf.DynamicMessage
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody
import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.httpClient.grpc.getProtoAndHttpModificationTracker
import com.intellij.httpClient.grpc.requests.RejectedRPCException
import com.intellij.httpClient.grpc.requests.createBinaryProtoDescriptor
import com.intellij.httpClient.grpc.restClient.execution.GrpcRequest
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.protobuf.lang.stub.ProtoFileAccessor
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.concurrency.AppExecutorUtil

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.MethodDescriptor as GrpcMethodDescriptor
import io.grpc.protobuf.ProtoUtils
import io.grpc.stub.ClientCalls

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

internal class GrpcLocalFileBasedRequestExecutor(
  originalRequest: GrpcRequest,
  givenChannel: Channel? = null,
  private val project: Project,
  private val givenFileDescriptor: FileDescriptor? = null,
) : GrpcTypedRequestExecutorBase<DynamicMessage, DynamicMessage>(originalRequest, givenChannel) {

  /**
   * If the lookup throws, the lazy value stays unset, so the next access searches again.
   */
  private val protoMethodDescriptor: MethodDescriptor by lazy {
    findServiceMethodModelForRequest(project)
  }

  /**
   * The first access forces protoMethodDescriptor, so it can throw the same method-not-found
   * error.
   */
  override val methodDescriptor: GrpcMethodDescriptor<DynamicMessage, DynamicMessage> by lazy {
    grpcDescriptorFromLocalProto(protoMethodDescriptor)
  }

  override fun executeUnaryCall(): CommonClientResponse {
    val clientCall = getClientCall()
    // The request message is built against the method's input type, and the call blocks the
    // current thread until the single reply arrives.
    val response = ClientCalls.blockingUnaryCall(clientCall, buildGenericMessage(protoMethodDescriptor.inputType))
    val json = response.prettify()
    return singleJsonResponse(json)
  }

  override fun executeServerStreamingCall(): CommonClientResponse {
    // Because sharing starts lazily, this body, including call creation, runs only when the first
    // subscriber collects. Up to 100 messages are replayed to later subscribers. Errors are turned
    // into a WithError message carrying the underlying cause when one exists, rather than being
    // rethrown.
    val messages = flow {
      val call = getClientCall()
      val responseIterator = ClientCalls.blockingServerStreamingCall(call, buildGenericMessage(protoMethodDescriptor.inputType))
      while (responseIterator.hasNext()) {
        emit(CommonClientResponseBody.TextStream.Message.Content.Complete(responseIterator.next().prettify()))
      }
      // Sent only after the iterator is exhausted, to mark a normal end of the stream.
      emit(CommonClientResponseBody.TextStream.Message.ConnectionClosed.End)
    }.catch { error ->
      emit(CommonClientResponseBody.TextStream.Message.ConnectionClosed.WithError(error.cause ?: error))
    }.shareIn(CoroutineScope(Dispatchers.IO + CoroutineName("gRPC server stream reading")), SharingStarted.Lazily, 100)

    return jsonStreamResponse(messages)
  }

  private fun getClientCall(): ClientCall<DynamicMessage, DynamicMessage> {
    return try {
      // Any exception from wrapping the channel or creating the call is rethrown as
      // RejectedRPCException naming the request authority. Callbacks are run on the application
      // executor.
      wrapChannelAndMetadata().newCall(methodDescriptor,
                                       CallOptions.DEFAULT.withExecutor(AppExecutorUtil.getAppExecutorService()))
    }
    catch (e: Exception) {
      throw RejectedRPCException(GrpcBundle.message("unable.to.create.channel.for.0", originalRequest.authority), e)
    }
  }

  private fun grpcDescriptorFromLocalProto(protoMethodDescriptor: MethodDescriptor): GrpcMethodDescriptor<DynamicMessage, DynamicMessage> {
    // Each marshaller uses an empty partial message of the input or output type as its prototype
    // for parsing. The full name has the form Service/Method.
    return GrpcMethodDescriptor.newBuilder<DynamicMessage, DynamicMessage>()
      .setType(getMethodType(protoMethodDescriptor))
      .setFullMethodName(GrpcMethodDescriptor.generateFullMethodName(protoMethodDescriptor.service.fullName, protoMethodDescriptor.name))
      .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.newBuilder(protoMethodDescriptor.inputType).buildPartial()))
      .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.newBuilder(protoMethodDescriptor.outputType).buildPartial()))
      .build()
  }

  private fun getMethodType(methodDescriptor: MethodDescriptor): GrpcMethodDescriptor.MethodType =
    when {
      // Checked first because a bidirectional method also satisfies each single-flag branch below.
      // For example, client-only streaming gives CLIENT_STREAMING.
      methodDescriptor.isClientStreaming && methodDescriptor.isServerStreaming -> GrpcMethodDescriptor.MethodType.BIDI_STREAMING
      methodDescriptor.isClientStreaming -> GrpcMethodDescriptor.MethodType.CLIENT_STREAMING
      methodDescriptor.isServerStreaming -> GrpcMethodDescriptor.MethodType.SERVER_STREAMING
      else -> GrpcMethodDescriptor.MethodType.UNARY
    }

  private fun findServiceMethodModelForRequest(project: Project): MethodDescriptor {
    // A given descriptor takes precedence over a project lookup. The first method across all
    // services whose full name, for example pkg.Greeter.SayHello, equals methodFqn is chosen. A
    // null descriptor or no match throws.
    return (givenFileDescriptor ?: getOrCreateBinaryProtoDescriptor(project, originalRequest))
      ?.services
      ?.flatMap { it.methods }
      ?.firstOrNull { it.fullName == originalRequest.methodFqn }
    ?: throw RejectedRPCException(GrpcBundle.message("method.not.found.in.proto.descriptor.0", originalRequest.methodFqn))
  }

  private fun getOrCreateBinaryProtoDescriptor(project: Project, grpcRequest: GrpcRequest): FileDescriptor? {
    // Throws when no proto file in the project declares the method.
    val protoFile = findProtoFileWithFqn(grpcRequest.methodFqn, project) ?: throw RejectedRPCException(
      GrpcBundle.message("dialog.message.no.proto.file.found.for.specified.method", grpcRequest.methodFqn))
    // Cached per proto PsiFile and recomputed after the proto/HTTP modification tracker changes.
    return CachedValuesManager.getManager(project)
      .getCachedValue(protoFile) {
        val virtualFile = protoFile.virtualFile
        CachedValueProvider.Result(createBinaryProtoDescriptor(virtualFile, project), getProtoAndHttpModificationTracker(project))
      }
  }

  private fun findProtoFileWithFqn(@NlsSafe methodFqn: String, project: Project): PsiFile? {
    // PSI and service lookups are wrapped in a read action.
    return runReadAction {
      val protoFileAccessor = project.service<ProtoFileAccessor>()
      val protoMethod = protoFileAccessor.findMethodByFqn(methodFqn)
      protoMethod?.containingFile
    }
  }

  private fun singleJsonResponse(value: String) = object : CommonClientResponse {
    override var executionTime: Long? = null

    // Fixed because failures throw before a response object is built.
    override val statusPresentation: String = "OK"

    override val body: CommonClientResponseBody
      get() = CommonClientResponseBody.Text(value, jsonFileHint())
  }

  private fun jsonStreamResponse(messages: SharedFlow<CommonClientResponseBody.TextStream.Message>) = object : CommonClientResponse {
    // Unlike the unary response, no status text is supplied here.
    override var executionTime: Long? = null

    override val body: CommonClientResponseBody
      get() = CommonClientResponseBody.TextStream(messages, jsonFileHint())
  }
}
