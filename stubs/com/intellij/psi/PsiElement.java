// Stand-in for the IDE platform's PSI element: a range of its file's text, with a parent and children.
package com.intellij.psi;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

import java.util.ArrayList;
import java.util.List;

public class PsiElement implements UserDataHolder {
  private final PsiElement parent;
  private final TextRange range;
  private final List<PsiElement> children = new ArrayList<>();

  public PsiElement(PsiElement parent, TextRange range) {
    this.parent = parent;
    this.range = range;
    if (parent != null) parent.children.add(this);
  }

  public PsiElement getParent() { return parent; }

  public List<PsiElement> getChildren() { return children; }

  public TextRange getTextRange() { return range; }

  public PsiFile getContainingFile() { return parent.getContainingFile(); }

  public Project getProject() { return getContainingFile().getProject(); }

  public String getText() { return range.substring(getContainingFile().getText()); }

  /** The references of every registered contributor whose pattern accepts this element. */
  public PsiReference[] getReferences() {
    // Every element gets contributed references here; the platform asks contributors only for
    // elements that accept them.
    return ApplicationManager.getApplication().getService(PsiReferenceRegistrar.class).getReferences(this);
  }
}
