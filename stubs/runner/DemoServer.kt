// Stand-in for the user's gRPC server, on localhost: SimpleService (answers computed from the request), health, and v1alpha reflection.
// Usage: DemoServer [port], 50051 by default.
package runner

import io.grpc.Context
import io.grpc.Contexts
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.protobuf.services.HealthStatusManager
import io.grpc.protobuf.services.ProtoReflectionService
import io.grpc.stub.StreamObserver
import io.grpc.testing.protobuf.SimpleRequest
import io.grpc.testing.protobuf.SimpleResponse
import io.grpc.testing.protobuf.SimpleServiceGrpc
import java.net.InetSocketAddress

object DemoServer {
  private val headersKey = Context.key<Metadata>("headers")

  @Suppress("DEPRECATION")
  fun start(port: Int): Server = NettyServerBuilder.forAddress(InetSocketAddress("localhost", port))
    .addService(ServerInterceptors.intercept(SimpleService(), HeaderCapture()))
    .addService(HealthStatusManager().healthService)
    .addService(ProtoReflectionService.newInstance())
    .build()
    .start()

  @JvmStatic
  fun main(args: Array<String>) {
    val server = start(args.firstOrNull()?.toInt() ?: 50051)
    println("Demo gRPC server listening on localhost:${server.port}")
    server.awaitTermination()
  }

  private class HeaderCapture : ServerInterceptor {
    override fun <ReqT, RespT> interceptCall(call: ServerCall<ReqT, RespT>, headers: Metadata, next: ServerCallHandler<ReqT, RespT>) =
      Contexts.interceptCall(Context.current().withValue(headersKey, headers), call, headers, next)
  }

  private class SimpleService : SimpleServiceGrpc.SimpleServiceImplBase() {
    /** A greeting, followed by the request's "x-" headers. */
    override fun unaryRpc(request: SimpleRequest, responseObserver: StreamObserver<SimpleResponse>) {
      val headers = headersKey.get()
      val metadata = headers.keys().filter { it.startsWith("x-") }.joinToString { key ->
        if (key.endsWith(Metadata.BINARY_HEADER_SUFFIX)) "$key: " + String(headers.get(Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER))!!)
        else "$key: " + headers.get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER))
      }
      reply(responseObserver, "Hello, ${request.requestMessage}" + if (metadata.isEmpty()) "" else " (metadata: $metadata)")
    }

    /** One message per word. */
    override fun serverStreamingRpc(request: SimpleRequest, responseObserver: StreamObserver<SimpleResponse>) =
      reply(responseObserver, *request.requestMessage.split(" ").filter { it.isNotEmpty() }.toTypedArray())

    private fun reply(observer: StreamObserver<SimpleResponse>, vararg messages: String) {
      messages.forEach { observer.onNext(SimpleResponse.newBuilder().setResponseMessage(it).build()) }
      observer.onCompleted()
    }
  }
}
