// Stand-in for the IDE platform's marker of a quick fix's family name.
package com.intellij.codeInspection.util

@Target(AnnotationTarget.TYPE)
annotation class IntentionFamilyName
