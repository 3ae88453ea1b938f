package com.intellij.httpClient.grpc.requests.execution

import io.grpc.reflection.v1alpha.ServerReflectionResponse
import io.grpc.stub.StreamObserver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Keeps the first reflection response; an error from the server ends the wait and reaches the
 * caller.
 */
internal class FirstResponseCollector : StreamObserver<ServerReflectionResponse> {
  private val firstResponse = CompletableFuture<ServerReflectionResponse?>()

  override fun onNext(value: ServerReflectionResponse) {
    // Only the first message counts; a future that is already complete ignores later values.
    firstResponse.complete(value)
  }

  override fun onError(error: Throwable) {
    firstResponse.completeExceptionally(error)
  }

  override fun onCompleted() {
    // A stream that ends without a message gives null; after a message this does nothing.
    firstResponse.complete(null)
  }

  /**
   * Null when the stream ends or the time runs out without a response.
   */
  fun waitForResponseOrNull(timeout: Long, unit: TimeUnit): ServerReflectionResponse? =
    try {
      firstResponse.get(timeout, unit)
    }
    catch (e: TimeoutException) {
      null
    }
    catch (e: ExecutionException) {
      // Rethrows the server's own error instead of the wrapper.
      throw e.cause ?: e
    }
}
