// Stand-in for the IDE platform's PSI tree helpers and its cache of values computed from PSI.
package com.intellij.psi.util

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.PsiElement
import java.util.WeakHashMap

val PsiElement.startOffset: Int get() = textRange.startOffset

object PsiTreeUtil {
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>): T? =
    generateSequence(element?.parent) { it.parent }.filterIsInstance(aClass).firstOrNull()

  fun <T : PsiElement> findChildrenOfType(element: PsiElement, aClass: Class<T>): List<T> =
    element.children.flatMap { listOf(it).filterIsInstance(aClass) + findChildrenOfType(it, aClass) }
}

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  class Result<T>(val value: T, vararg val dependencyItems: Any)
}

/** Keeps one value per holder and computes it again when a dependency's modification count changes. */
class CachedValuesManager {
  /**
   * One value per holder whatever the provider; the platform also keys the value by the provider's
   * class, so two providers of one holder share a value here.
   */
  private val cache = WeakHashMap<UserDataHolder, Pair<CachedValueProvider.Result<*>, List<Long>>>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getCachedValue(dataHolder: UserDataHolder, provider: CachedValueProvider<T>): T = synchronized(cache) {
    val cached = cache[dataHolder]?.takeIf { (result, counts) -> counts == countsOf(result) }?.first
    (cached ?: provider.compute().also { cache[dataHolder] = it to countsOf(it) }).value as T
  }

  private fun countsOf(result: CachedValueProvider.Result<*>) =
    result.dependencyItems.map { (it as ModificationTracker).getModificationCount() }

  companion object {
    fun getManager(project: Project): CachedValuesManager = project.service()
  }
}
