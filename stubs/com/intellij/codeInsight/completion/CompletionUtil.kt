// Stand-in for the IDE platform's completion helpers; there is no completion copy here.
package com.intellij.codeInsight.completion

import com.intellij.psi.PsiElement

object CompletionUtil {
  /**
   * Gives the element itself; IntelliJ's returns the original element for a completion copy.
   */
  fun <T : PsiElement> getOriginalOrSelf(element: T): T = element
}
