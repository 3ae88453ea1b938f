@file:JvmName("GrpcRequestExecutionSupportKt")

package com.intellij.httpClient.grpc.restClient.execution

const val GRPC_METHOD = "GRPC"

const val GRPC_SCHEME = "grpc"
/**
 * Together with "https", this scheme selects port 443 and a secure identity.
 */
const val GRPCS_SCHEME = "grpcs"

/** Without scheme delimiters */
val SECURE_GRPC_SCHEMES_TRIMMED: Collection<String> = setOf("https", GRPCS_SCHEME)

/** Without scheme delimiters */
val GRPC_SCHEMES_TRIMMED = listOf(GRPC_SCHEME, GRPCS_SCHEME)

/** Without scheme delimiters */
val HTTP_SCHEMES_TRIMMED = listOf("http", "https")
