// Stand-in for the IDE platform's icon loader: reads the SVG resource and reports its size; it draws nothing.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class IconManager {
  /**
   * The cacheKey and flags are ignored here.
   */
  fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon {
    val svg = classLoader.getResource(path)?.readText() ?: throw IllegalStateException("Icon not found: $path")
    val size = Regex("""width="(\d+)""").find(svg)?.groupValues?.get(1)?.toInt() ?: 16
    return object : Icon {
      override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
      override fun getIconWidth() = size
      override fun getIconHeight() = size
    }
  }

  companion object {
    @JvmStatic
    fun getInstance() = IconManager()
  }
}
