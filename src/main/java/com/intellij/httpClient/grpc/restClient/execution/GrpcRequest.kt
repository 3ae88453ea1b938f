/*
 * Holds a parsed gRPC request: URL, scheme, host, port, method name, body text and header
 * metadata. It always reports GRPC as its method.
 */
package com.intellij.httpClient.grpc.restClient.execution

import com.intellij.httpClient.execution.common.CommonClientRequest

open class GrpcRequest(
  override val URL: String?,
  override val scheme: String,
  val host: String,
  val port: Int,
  /** Fully qualified gRPC method name */
  val methodFqn: String,
  override val textToSend: String,
  val metadata: Map<String, String>,
) : CommonClientRequest {

  override val httpMethod: String = GRPC_METHOD

  val authority: String
    get() = "$host:$port"

  fun asIdentity(): GrpcRequestIdentity {
    // Only https and grpcs count as secure. grpc, http or any other scheme yields an insecure
    // identity.
    val isSecure = SECURE_GRPC_SCHEMES_TRIMMED.contains(scheme)
    return GrpcRequestIdentity(isSecure, host, port)
  }
}
