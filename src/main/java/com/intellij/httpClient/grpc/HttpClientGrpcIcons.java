/*
 * Exposes a single shared Swing icon for gRPC procedures, loaded once during class initialization
 * through the platform's IconManager.
 */
package com.intellij.httpClient.grpc;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class HttpClientGrpcIcons {

  public static final @NotNull Icon Procedure = load("icons/procedure.svg", 238318174, 2);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    // Uses this class's own class loader so the SVG path resolves against this module's resources,
    // passing cacheKey and flags through unchanged.
    return IconManager.getInstance().loadRasterizedIcon(path, HttpClientGrpcIcons.class.getClassLoader(), cacheKey, flags);
  }
}
