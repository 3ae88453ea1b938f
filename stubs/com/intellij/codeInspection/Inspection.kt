// Stand-in for the IDE platform's inspections, their problems and quick fixes.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface LocalQuickFix {
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}

class ProblemDescriptor(
  val psiElement: PsiElement,
  val textRangeInElement: TextRange,
  val descriptionTemplate: String,
  val fixes: List<LocalQuickFix>,
)

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING }

class InspectionManager {
  /**
   * This stub drops the highlight type and the on-the-fly flag, while the platform's descriptor
   * keeps both.
   */
  fun createProblemDescriptor(psiElement: PsiElement, rangeInElement: TextRange, descriptionTemplate: String,
                              highlightType: ProblemHighlightType, onTheFly: Boolean, vararg fixes: LocalQuickFix) =
    ProblemDescriptor(psiElement, rangeInElement, descriptionTemplate, fixes.asList())
}

abstract class LocalInspectionTool {
  open fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? = null
}
