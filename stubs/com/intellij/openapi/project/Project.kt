// Stand-in for the IDE platform's project: a folder with its own services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

class Project(val basePath: String) : ComponentManager()
