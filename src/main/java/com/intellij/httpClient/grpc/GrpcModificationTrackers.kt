package com.intellij.httpClient.grpc

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import java.io.File

/**
 * Its count changes whenever a .proto or request file of the project is added, removed or changed.
 */
fun getProtoAndHttpModificationTracker(project: Project): ModificationTracker = ModificationTracker {
  // Reads the whole directory tree on every query; each file adds its path hash, modification time
  // and size.
  File(project.basePath).walk()
    .filter { it.extension == "proto" || it.extension == "http" }
    .sumOf { it.path.hashCode() + it.lastModified() + it.length() }
}
