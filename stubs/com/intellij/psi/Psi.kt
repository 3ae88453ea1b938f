// Stand-in for the IDE platform's PSI files, references and reference contributors.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.PsiElementPattern
import com.intellij.util.ProcessingContext

open class PsiFile(private val owner: Project, val virtualFile: VirtualFile, text: String = virtualFile.readText()) :
  PsiElement(null, TextRange(0, text.length)) {
  val viewProvider = FileViewProvider(Document(text))
  override fun getContainingFile(): PsiFile = this
  override fun getProject(): Project = owner
  override fun getText(): String = viewProvider.document.text
}

class FileViewProvider(val document: Document)

interface PsiLanguageInjectionHost

interface SmartPsiElementPointer<E : PsiElement?> {
  val element: E
}

interface PsiReference {
  val element: PsiElement
  val rangeInElement: TextRange
  val value: String get() = rangeInElement.substring(element.text)
  fun resolve(): PsiElement?
}

abstract class PsiReferenceBase<T : PsiElement>(override val element: T, override val rangeInElement: TextRange) : PsiReference

abstract class PsiReferenceProvider {
  abstract fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference>
}

abstract class PsiReferenceContributor {
  abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)
}

/** Application service holding the providers that contributors register. */
class PsiReferenceRegistrar {
  private val providers = java.util.concurrent.CopyOnWriteArrayList<Pair<PsiElementPattern<*>, PsiReferenceProvider>>()

  fun registerReferenceProvider(pattern: PsiElementPattern<*>, provider: PsiReferenceProvider) {
    providers += pattern to provider
  }

  /**
   * Pattern and provider each get a new ProcessingContext here, so nothing a pattern stores
   * reaches the provider; the platform passes the same context to both.
   */
  fun getReferences(element: PsiElement): Array<PsiReference> = providers
    .filter { (pattern, _) -> pattern.accepts(element, ProcessingContext()) }
    .flatMap { (_, provider) -> provider.getReferencesByElement(element, ProcessingContext()).asList() }
    .toTypedArray()
}
