// Stand-in for the IDE platform's light services: each created once per project or application.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

open class ComponentManager : Disposable {
  private val services = LinkedHashMap<Class<*>, Any>()

  /** A service's constructor takes this project or application, or nothing. */
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    // Creates any class on request, registered or not, unlike the platform.
    serviceClass.cast(services.getOrPut(serviceClass) {
      val constructor = serviceClass.declaredConstructors.first { it.parameterTypes.all { type -> type.isInstance(this) } }
      constructor.isAccessible = true
      constructor.newInstance(*Array(constructor.parameterCount) { this })
    })
  }

  override fun dispose() = synchronized(services) {
    services.values.filterIsInstance<Disposable>().forEach { it.dispose() }
    services.clear()
  }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
