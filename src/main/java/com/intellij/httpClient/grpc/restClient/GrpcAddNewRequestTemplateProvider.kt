/*
 * Supplies a single gRPC request template, keyed "grpcr", to the menu for adding new request
 * templates.
 */
package com.intellij.httpClient.grpc.restClient

import com.intellij.httpClient.actions.AddRequestTemplateProvider
import com.intellij.httpClient.grpc.GrpcBundle

internal class GrpcAddNewRequestTemplateProvider : AddRequestTemplateProvider {
  override fun provideTemplates(): List<AddRequestTemplateProvider.TemplateDescriptor> {
    return listOf(
      AddRequestTemplateProvider.TemplateDescriptor("grpcr", "gRPC Request", GrpcBundle.message("grpc.request"))
    )
  }
}
