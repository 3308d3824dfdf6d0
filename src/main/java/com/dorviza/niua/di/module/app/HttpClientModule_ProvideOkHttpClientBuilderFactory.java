/*
 * Supplies the OkHttpClient.Builder from HttpClientModule, which
 * HttpClientModule_ProvideClientFactory takes as its first input. get() goes through the static
 * method, so every call asks the module again.
 */
package com.dorviza.niua.di.module.app;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class HttpClientModule_ProvideOkHttpClientBuilderFactory implements Factory<OkHttpClient.Builder> {
  private final HttpClientModule module;

  public HttpClientModule_ProvideOkHttpClientBuilderFactory(HttpClientModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient.Builder get() {
    return provideOkHttpClientBuilder(module);
  }

  public static HttpClientModule_ProvideOkHttpClientBuilderFactory create(HttpClientModule module) {
    return new HttpClientModule_ProvideOkHttpClientBuilderFactory(module);
  }

  public static OkHttpClient.Builder provideOkHttpClientBuilder(HttpClientModule instance) {
    // A null builder from the module causes a NullPointerException with this message, not a later
    // failure where the client is built.
    return Preconditions.checkNotNull(instance.provideOkHttpClientBuilder(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
