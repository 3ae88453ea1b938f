// Stand-in for the microservices plug-in's authority reference; no server declarations are indexed here, so it resolves to nothing.
package com.intellij.microservices.url.references

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReferenceBase

class AuthorityReference(val authority: String, host: PsiLanguageInjectionHost, range: TextRange) :
  PsiReferenceBase<PsiElement>(host as PsiElement, range) {
  override fun resolve(): PsiElement? = null
}
