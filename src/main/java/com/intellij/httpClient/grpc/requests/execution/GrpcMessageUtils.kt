/*
 * Renders protobuf messages as JSON text and supplies a body hint that marks such text as a json
 * file.
 */
package com.intellij.httpClient.grpc.requests.execution

import com.google.protobuf.MessageOrBuilder
import com.google.protobuf.util.JsonFormat
import com.intellij.httpClient.execution.common.CommonClientBodyFileHint
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry

/**
 * Each call builds a new hint, and its file type is looked up from the registry every time the
 * property is read.
 */
internal fun jsonFileHint(): CommonClientBodyFileHint = object : CommonClientBodyFileHint {
  override val fileTypeHint: FileType get() = FileTypeRegistry.getInstance().getFileTypeByExtension("json")
  override val fileExtensionHint: String get() = "json"
  override val fileNameHint: String? get() = null
}

internal fun MessageOrBuilder.prettify(): String = JsonFormat.printer().print(this) + "\n"
