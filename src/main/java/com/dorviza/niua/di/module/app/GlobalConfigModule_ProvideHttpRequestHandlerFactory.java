/*
 * Hands out the HttpRequestHandler that GlobalConfigModule provides, behind the Factory interface,
 * so other providers can depend on it. Both get() and the static provideHttpRequestHandler call
 * the module's method again on every use.
 */
package com.dorviza.niua.di.module.app;

import com.dorviza.niua.http.base.interceptor.HttpRequestHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GlobalConfigModule_ProvideHttpRequestHandlerFactory implements Factory<HttpRequestHandler> {
  private final GlobalConfigModule module;

  public GlobalConfigModule_ProvideHttpRequestHandlerFactory(GlobalConfigModule module) {
    this.module = module;
  }

  @Override
  public HttpRequestHandler get() {
    return provideHttpRequestHandler(module);
  }

  public static GlobalConfigModule_ProvideHttpRequestHandlerFactory create(GlobalConfigModule module) {
    return new GlobalConfigModule_ProvideHttpRequestHandlerFactory(module);
  }

  public static HttpRequestHandler provideHttpRequestHandler(GlobalConfigModule instance) {
    // A null result from the module is not passed on: checkNotNull throws a NullPointerException
    // with this message instead.
    return Preconditions.checkNotNull(instance.provideHttpRequestHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
