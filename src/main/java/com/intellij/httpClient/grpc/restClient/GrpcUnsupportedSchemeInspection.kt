/*
 * Scans the whole request file in one pass. It reports each request that has the GRPC method and a
 * scheme outside the list from GrpcRequestExecutionSupport. Each problem is placed on the request
 * target and carries two fixes: one to GRPC_SCHEME and one to an empty scheme. A request written
 * without a scheme has a null scheme, so it is never reported.
 */
package com.intellij.httpClient.grpc.restClient

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.httpClient.grpc.restClient.execution.GRPC_METHOD
import com.intellij.httpClient.grpc.restClient.execution.GRPC_SCHEME
import com.intellij.httpClient.grpc.restClient.execution.GrpcRequestExecutionSupport
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil

/**
 * Flags the scheme of a GRPC request that gRPC requests do not support, with fixes that replace it
 * with grpc or remove it.
 */
class GrpcUnsupportedSchemeInspection : LocalInspectionTool() {
  override fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor> {
    val supportedSchemes = GrpcRequestExecutionSupport().getSupportedSchemes()
    return PsiTreeUtil.findChildrenOfType(file, HttpRequest::class.java)
      .filter { it.httpMethod == GRPC_METHOD && it.scheme != null && it.scheme !in supportedSchemes }
      .map { request ->
        val scheme = request.scheme!!
        // The range covers the scheme with its "://".
        manager.createProblemDescriptor(request.requestTarget, TextRange(0, scheme.length + 3),
                                        GrpcBundle.message("grpc.schemes.unsupported.0", scheme),
                                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly,
                                        GrpcChangeSchemeFix(GRPC_SCHEME), GrpcChangeSchemeFix(""))
      }
      .toTypedArray()
  }
}
