// Stand-in for the IDE platform's application, its read actions and its system folder.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import java.io.File

class Application : ComponentManager()

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

/**
 * Runs the action at once with no read lock, unlike the platform, which holds its read lock while
 * the action runs.
 */
fun <T> runReadAction(action: () -> T): T = action()

object PathManager {
  fun getSystemPath(): String = File(System.getProperty("java.io.tmpdir"), "http-client-system").path
}
