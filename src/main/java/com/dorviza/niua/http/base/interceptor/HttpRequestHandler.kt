/*
 * Hooks that run around each HTTP call. onHttpRequestBefore can return a rewritten request before
 * it is sent, and onHttpResultResponse gets the response body as text along with the response.
 * EMPTY does nothing and returns the request and response unchanged.
 */
package com.dorviza.niua.http.base.interceptor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

interface HttpRequestHandler {

   fun onHttpRequestBefore(chain: Interceptor.Chain, request: Request): Request
  
   fun onHttpResultResponse(httpResult: String, chain: Interceptor.Chain, response: Response): Response

   companion object {
      val EMPTY = object : HttpRequestHandler {
         override fun onHttpRequestBefore(
            chain: Interceptor.Chain,
            request: Request
         ): Request {
            return request
         }

         override fun onHttpResultResponse(
            httpResult: String,
            chain: Interceptor.Chain,
            response: Response
         ): Response {
            return response
         }
      }
   }

}
