// Stand-in for the IDE platform's logger, handing on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun warn(message: String, t: Throwable? = null) = logger.log(Level.WARNING, message, t)

  companion object {
    fun getInstance(category: String) = Logger(java.util.logging.Logger.getLogger(category))
    fun getInstance(aClass: Class<*>) = getInstance(aClass.name)
  }
}
