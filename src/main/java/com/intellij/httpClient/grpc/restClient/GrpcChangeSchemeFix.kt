/*
 * Quick fix that rewrites or deletes the scheme prefix of an HTTP request target. It does this by
 * replacing a text range directly in the file's document.
 */
package com.intellij.httpClient.grpc.restClient

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.util.startOffset

class GrpcChangeSchemeFix(@NlsSafe private val newScheme: String) : LocalQuickFix {
  override fun getFamilyName(): @IntentionFamilyName String {
    // An empty newScheme means the scheme is removed, so the removal message is used. Any other
    // value is named in the replace message.
    return if (newScheme.isEmpty()) GrpcBundle.message("grpc.schemes.remove.fix.name")
    else GrpcBundle.message("grpc.schemes.replace.fix.name", newScheme)
  }

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val target = descriptor.psiElement as? HttpRequestTarget ?: return
    val document = target.containingFile.viewProvider.document ?: return

    // textRangeInElement is relative to the target element, so shifting it by the target's start
    // offset turns it into document offsets.
    val range = descriptor.textRangeInElement.shiftRight(target.startOffset)
    val effectiveScheme = if (newScheme.isEmpty() || newScheme.endsWith("://")) newScheme else "$newScheme://"

    document.replaceString(range.startOffset, range.endOffset, effectiveScheme)
  }
}
