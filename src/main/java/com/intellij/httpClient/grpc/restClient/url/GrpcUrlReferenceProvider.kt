/*
 * Splits a gRPC request target's text, after any scheme, into slash-delimited segments. The first
 * three become authority, service and method references in that order, and later segments get
 * none. The ranges come from a lazy sequence, so take(3) stops the scan after the third segment.
 */
package com.intellij.httpClient.grpc.restClient.url

import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.microservices.url.references.AuthorityReference
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext
import kotlin.math.max

class GrpcUrlReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    if (element !is HttpRequestTarget) return emptyArray()
    return findKnownSegmentsRanges(element)
      .take(3)
      .mapIndexedNotNull { ix, range ->
        when (ix) {
          0 -> AuthorityReference(range.substring(element.text), element, range)
          1 -> GrpcServiceUrlReference(element, range)
          2 -> GrpcMethodUrlReference(element, range)
          else -> null
        }
      }
      .toList()
      .toTypedArray()
  }

  private fun findKnownSegmentsRanges(element: HttpRequestTarget): Sequence<TextRange> = sequence {
    val text = element.text
    // +1 should be safe given this element must be a grpc request
    var leftIndex = indexAfterSchemeOrZero(text)
    while (text.indexOf(SLASH_SEPARATOR, leftIndex) != -1) {
      val slashIndex = text.indexOf(SLASH_SEPARATOR, leftIndex)
      yield(TextRange.create(leftIndex, slashIndex))
      leftIndex = slashIndex + 1
    }
    yield(TextRange.create(leftIndex, max(text.length, leftIndex)))
  }

  private fun indexAfterSchemeOrZero(text: String): Int {
    val schemeNotation = "://"
    val index = text.indexOf(schemeNotation)
    // Text without "://" is segmented from index zero.
    return if (index == -1) 0
    else index + schemeNotation.length
  }
}
