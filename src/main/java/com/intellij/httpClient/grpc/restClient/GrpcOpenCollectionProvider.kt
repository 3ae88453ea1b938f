/*
 * Offers a bundled .http file of sample gRPC requests as a request collection. The file is found
 * through the class loader and listed under a localized display name.
 */
package com.intellij.httpClient.grpc.restClient

import com.intellij.httpClient.actions.HttpRequestOpenCollectionExternalProvider
import com.intellij.httpClient.grpc.GrpcBundle
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

internal const val FILE_PATH = "com/intellij/httpClient/grpc/restClient/grpc-requests.http"

class GrpcOpenCollectionProvider : HttpRequestOpenCollectionExternalProvider {

  override fun provideCollectionFiles(): Map<String, VirtualFile> {
    // If the resource is absent or cannot be resolved to a virtual file, no collection is offered.
    val file = findFile() ?: return emptyMap()
    return mapOf(GrpcBundle.message("grpc.collections.file.name") to file)
  }

  private fun findFile(): VirtualFile? {
    val resource = javaClass.classLoader.getResource(FILE_PATH) ?: return null
    // Converts the class loader URL to a VFS URL, and refreshes so that a file the VFS has not
    // indexed yet is still found.
    return VirtualFileManager.getInstance().refreshAndFindFileByUrl(VfsUtilCore.convertFromUrl(resource))
  }
}
