// Stand-in for the IDE platform's concurrent map that creates a missing value on lookup.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object ConcurrentFactoryMap {
  fun <K : Any, V : Any> createMap(computeValue: (K) -> V): ConcurrentMap<K, V> = object : ConcurrentHashMap<K, V>() {
    override fun get(key: K): V? = super.get(key) ?: computeIfAbsent(key) { computeValue(it) }
  }
}
