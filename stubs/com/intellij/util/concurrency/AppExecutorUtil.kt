// Stand-in for the IDE platform's shared application thread pool.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val executor = Executors.newCachedThreadPool { Thread(it, "ApplicationPool").apply { isDaemon = true } }

  fun getAppExecutorService(): ExecutorService = executor
}
