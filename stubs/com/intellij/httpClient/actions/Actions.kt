// Stand-in for the HTTP client plug-in's "add request" templates and "open collection" extensions.
package com.intellij.httpClient.actions

import com.intellij.openapi.vfs.VirtualFile

interface AddRequestTemplateProvider {
  fun provideTemplates(): List<TemplateDescriptor>

  /** A live template, found by its name in its group, offered under the label. */
  class TemplateDescriptor(val templateName: String, val templateGroup: String, val label: String)
}

interface HttpRequestOpenCollectionExternalProvider {
  fun provideCollectionFiles(): Map<String, VirtualFile>
}
