@file:JvmName("GrpcOpenCollectionProviderKt")

package com.intellij.httpClient.grpc.restClient

/**
 * Resolved through ClassLoader.getResource, so the path must not start with a slash.
 */
internal const val FILE_PATH = "com/intellij/httpClient/grpc/restClient/grpc-requests.http"
