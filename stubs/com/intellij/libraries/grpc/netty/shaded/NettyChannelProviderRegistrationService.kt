// Stand-in for the host's shaded-Netty module: registers grpc's shaded Netty channel provider once.
package com.intellij.libraries.grpc.netty.shaded

import io.grpc.ManagedChannelRegistry
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelProvider

object NettyChannelProviderRegistrationService {
  private val registration by lazy { ManagedChannelRegistry.getDefaultRegistry().register(NettyChannelProvider()) }

  fun ensureChannelProviderRegistered() = registration
}
