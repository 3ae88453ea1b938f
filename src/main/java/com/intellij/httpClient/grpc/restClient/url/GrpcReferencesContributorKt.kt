@file:JvmName("GrpcReferencesContributorKt")

package com.intellij.httpClient.grpc.restClient.url

import com.intellij.patterns.PatternCondition
import com.intellij.util.ProcessingContext

/**
 * Wraps a lambda as a named pattern condition; the debug name only labels the pattern.
 */
fun <T> createCondition(debugName: String, condition: (T, ProcessingContext) -> Boolean): PatternCondition<T> {
  return object : PatternCondition<T>(debugName) {
    override fun accepts(t: T, context: ProcessingContext): Boolean {
      return condition(t, context)
    }
  }
}
