package com.intellij.httpClient.grpc

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The plug-in's texts, from messages/GrpcBundle.properties, formatted with MessageFormat.
 */
object GrpcBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.GrpcBundle") }

  /**
   * MessageFormat treats a single quote as an escape, so a literal quote must be written twice.
   */
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
