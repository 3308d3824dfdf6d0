/*
 * Builds the OkHttpClient by feeding three inputs into HttpClientModule.provideClient: a client
 * builder, a RequestInterceptor and a list of OkHttp interceptors. get() pulls each input from its
 * provider at call time, then hands them to the static provideClient, which rejects a null result.
 * The static methods let a caller either keep a factory or build a client straight from values it
 * already holds.
 */
package com.dorviza.niua.di.module.app;

import com.dorviza.niua.http.base.interceptor.RequestInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class HttpClientModule_ProvideClientFactory implements Factory<OkHttpClient> {
  private final HttpClientModule module;

  private final Provider<OkHttpClient.Builder> okHttpClientBuilderProvider;

  private final Provider<RequestInterceptor> interceptorProvider;

  /**
   * The extra interceptors arrive as one list, and that list is passed to the module as received,
   * whatever its size.
   */
  private final Provider<List<Interceptor>> interceptorsProvider;

  public HttpClientModule_ProvideClientFactory(HttpClientModule module,
      Provider<OkHttpClient.Builder> okHttpClientBuilderProvider,
      Provider<RequestInterceptor> interceptorProvider,
      Provider<List<Interceptor>> interceptorsProvider) {
    this.module = module;
    this.okHttpClientBuilderProvider = okHttpClientBuilderProvider;
    this.interceptorProvider = interceptorProvider;
    this.interceptorsProvider = interceptorsProvider;
  }

  @Override
  public OkHttpClient get() {
    // The arguments are evaluated left to right, so the builder provider runs first, then the
    // request interceptor provider, then the list provider.
    return provideClient(module, okHttpClientBuilderProvider.get(), interceptorProvider.get(), interceptorsProvider.get());
  }

  public static HttpClientModule_ProvideClientFactory create(HttpClientModule module,
      Provider<OkHttpClient.Builder> okHttpClientBuilderProvider,
      Provider<RequestInterceptor> interceptorProvider,
      Provider<List<Interceptor>> interceptorsProvider) {
    return new HttpClientModule_ProvideClientFactory(module, okHttpClientBuilderProvider, interceptorProvider, interceptorsProvider);
  }

  public static OkHttpClient provideClient(HttpClientModule instance,
      OkHttpClient.Builder okHttpClientBuilder, RequestInterceptor interceptor,
      List<Interceptor> interceptorList) {
    // Fails with a NullPointerException carrying this message if the module's provideClient
    // returns null.
    return Preconditions.checkNotNull(instance.provideClient(okHttpClientBuilder, interceptor, interceptorList), "Cannot return null from a non-@Nullable @Provides method");
  }
}
