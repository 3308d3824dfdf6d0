/*
 * An OkHttp interceptor that lets the injected HttpRequestHandler replace the outgoing request,
 * sends that request on, and then gives the handler the response body as text.
 */
package com.dorviza.niua.http.base.interceptor

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

@Singleton
class RequestInterceptor @Inject constructor(
   private val httpRequestHandler: HttpRequestHandler
) : Interceptor {
   override fun intercept(chain: Interceptor.Chain): Response {
      val request = httpRequestHandler.onHttpRequestBefore(
         chain, chain.request()
      )
      val response = chain.proceed(request)
      // peekBody copies the body without consuming it, so later readers still get the full stream.
      // When there is no body, the handler gets an empty string.
      val responseBody = response.body?.let { response.peekBody(Long.MAX_VALUE).string() } ?: ""
      // The handler's result is ignored; the original response is passed on
      httpRequestHandler.onHttpResultResponse(responseBody, chain, response)
      return response
   }
}
