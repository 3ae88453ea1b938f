package com.intellij.httpClient.grpc.requests

/**
 * A call that is refused or fails, with the message shown to the user.
 */
class RejectedRPCException(message: String, cause: Throwable? = null) : Exception(message, cause)
