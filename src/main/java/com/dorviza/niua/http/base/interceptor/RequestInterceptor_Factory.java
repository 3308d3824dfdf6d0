/*
 * Creates RequestInterceptor objects through their constructor, passing in the HttpRequestHandler
 * taken from its provider. The result feeds HttpClientModule_ProvideClientFactory as its
 * interceptor input.
 */
package com.dorviza.niua.http.base.interceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RequestInterceptor_Factory implements Factory<RequestInterceptor> {
  private final Provider<HttpRequestHandler> httpRequestHandlerProvider;

  public RequestInterceptor_Factory(Provider<HttpRequestHandler> httpRequestHandlerProvider) {
    this.httpRequestHandlerProvider = httpRequestHandlerProvider;
  }

  @Override
  public RequestInterceptor get() {
    return newInstance(httpRequestHandlerProvider.get());
  }

  public static RequestInterceptor_Factory create(
      Provider<HttpRequestHandler> httpRequestHandlerProvider) {
    return new RequestInterceptor_Factory(httpRequestHandlerProvider);
  }

  /**
   * Constructs the interceptor directly, with no null check on the handler, unlike the
   * module-backed factories.
   */
  public static RequestInterceptor newInstance(HttpRequestHandler httpRequestHandler) {
    return new RequestInterceptor(httpRequestHandler);
  }
}
