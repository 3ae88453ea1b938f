// Stand-in for the HTTP client plug-in's validation error.
package com.intellij.httpClient.http.request.run

class HttpRequestValidationException(message: String) : Exception(message)
