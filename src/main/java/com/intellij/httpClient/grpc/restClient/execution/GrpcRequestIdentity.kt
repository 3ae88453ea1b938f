/*
 * Groups a host, port and secure-connection flag; data-class equality compares all three.
 */
package com.intellij.httpClient.grpc.restClient.execution

data class GrpcRequestIdentity(val secureConnection: Boolean, val host: String, val port: Int)
