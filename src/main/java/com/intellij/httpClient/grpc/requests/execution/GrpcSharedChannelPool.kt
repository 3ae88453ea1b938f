/*
 * Keeps one shared gRPC ManagedChannel per GrpcRequestIdentity for the whole application and shuts
 * them all down when the service is disposed. Lookups go through a factory map, so the first
 * request for an identity builds the channel through createChannel and later requests reuse it.
 * Channels are built while the Netty OpenSSL switch is set, so the shaded Netty uses the JDK TLS
 * implementation. On dispose each channel gets a graceful shutdown, a short wait and then a forced
 * shutdown, and the number of channels that terminated is logged.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.intellij.httpClient.grpc.restClient.execution.GrpcRequestIdentity
import com.intellij.libraries.grpc.netty.shaded.NettyChannelProviderRegistrationService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.ConcurrentFactoryMap
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit

private const val NO_OPENSSL_PROPERTY = "io.grpc.netty.shaded.io.netty.handler.ssl.noOpenSsl"

@Service(Service.Level.APP)
class GrpcSharedChannelPool : Disposable {
  /**
   * Reading a missing key runs createChannel and stores the result, so each identity keeps one
   * channel until dispose.
   */
  private val channels: ConcurrentMap<GrpcRequestIdentity, ManagedChannel> =
    ConcurrentFactoryMap.createMap { grpcRequestIdentity ->
      createChannel(grpcRequestIdentity)
    }

  override fun dispose() {
    // Each channel goes through disposeChannel and only those that report terminated are counted;
    // for example, three channels with one still running after shutdownNow log 2 out of 3.
    val closedNormallyCount = channels.values.count(::disposeChannel)

    Logger.getInstance(GrpcSharedChannelPool::class.java)
      .warn("$closedNormallyCount out of ${channels.size} channels were shutdown normally")
  }

  fun getOrCreateChannel(grpcRequestIdentity: GrpcRequestIdentity): ManagedChannel {
    val cachedChannel = channels[grpcRequestIdentity]
    assert(cachedChannel != null) {
      "Cached gRPC channel was 'null' but must be 'not null'"
    }
    return cachedChannel!!
  }

  internal fun createChannel(grpcRequestIdentity: GrpcRequestIdentity): ManagedChannel {
    return createWithJdkSslProvider(grpcRequestIdentity) { requestIdentity ->
      NettyChannelProviderRegistrationService.ensureChannelProviderRegistered()

      val channelBuilder = ManagedChannelBuilder.forAddress(requestIdentity.host, requestIdentity.port)
      if (requestIdentity.secureConnection) {
        channelBuilder.useTransportSecurity()
      }
      else {
        channelBuilder.usePlaintext()
      }
      channelBuilder.build()
    }
  }

  private fun createWithJdkSslProvider(grpcRequestIdentity: GrpcRequestIdentity,
                                       channelBuilder: (GrpcRequestIdentity) -> ManagedChannel): ManagedChannel {
    // A missing property or any value other than "true" reads as false, so only an explicit "true"
    // skips the toggle below.
    val openSslAlreadyDisabled = System.getProperty(NO_OPENSSL_PROPERTY)?.toBoolean() ?: false
    if (openSslAlreadyDisabled) {
      return channelBuilder(grpcRequestIdentity)
    }

    // disable OpenSSL to use pure jdk implementation
    System.setProperty(NO_OPENSSL_PROPERTY, "true")
    val newlyCreatedChannel = channelBuilder(grpcRequestIdentity)
    System.setProperty(NO_OPENSSL_PROPERTY, "false")
    return newlyCreatedChannel
  }

  private fun disposeChannel(channel: ManagedChannel): Boolean {
    if (!channel.isShutdown) {
      channel.shutdown()
    }
    if (!channel.isTerminated) {
      // Gives in-flight calls at most 100 ms to finish before the forced shutdown below.
      channel.awaitTermination(100, TimeUnit.MILLISECONDS)
    }
    if (!channel.isTerminated) {
      channel.shutdownNow()
      Logger.getInstance(GrpcSharedChannelPool::class.java).warn("Force gRPC channel '${channel.authority()}' shutdown")
    }
    return channel.isTerminated
  }
}
