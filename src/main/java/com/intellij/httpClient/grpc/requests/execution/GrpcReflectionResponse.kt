/*
 * Exposes the pretty-printed reflection reply as a text body tagged as JSON, and keeps
 * LazyParseableReflectionResponse alongside it for callers.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody

internal class GrpcReflectionResponse(private val rawResponse: String,
                                      val lazyParseableReflectionResponse: LazyParseableReflectionResponse) : CommonClientResponse {
  override val body: CommonClientResponseBody
    get() = CommonClientResponseBody.Text(rawResponse, jsonFileHint())

  override var executionTime: Long? = null
}
