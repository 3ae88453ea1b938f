// Stand-in for the IDE platform's element patterns.
package com.intellij.patterns

import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

abstract class PatternCondition<T>(val debugName: String) {
  abstract fun accepts(t: T, context: ProcessingContext): Boolean
}

class PsiElementPattern<T : PsiElement>(private val type: Class<T>, private val conditions: List<PatternCondition<in T>> = emptyList()) {
  fun with(condition: PatternCondition<in T>) = PsiElementPattern(type, conditions + condition)

  fun accepts(element: Any?, context: ProcessingContext): Boolean =
    type.isInstance(element) && conditions.all { it.accepts(type.cast(element), context) }
}

object PlatformPatterns {
  fun <T : PsiElement> psiElement(type: Class<T>) = PsiElementPattern(type)
}
