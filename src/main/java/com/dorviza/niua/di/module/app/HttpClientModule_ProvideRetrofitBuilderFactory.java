/*
 * Supplies the Retrofit.Builder from HttpClientModule, which
 * HttpClientModule_ProvideRetrofitFactory consumes. Every get() routes through the static method
 * and calls the module again.
 */
package com.dorviza.niua.di.module.app;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class HttpClientModule_ProvideRetrofitBuilderFactory implements Factory<Retrofit.Builder> {
  private final HttpClientModule module;

  public HttpClientModule_ProvideRetrofitBuilderFactory(HttpClientModule module) {
    this.module = module;
  }

  @Override
  public Retrofit.Builder get() {
    return provideRetrofitBuilder(module);
  }

  public static HttpClientModule_ProvideRetrofitBuilderFactory create(HttpClientModule module) {
    return new HttpClientModule_ProvideRetrofitBuilderFactory(module);
  }

  public static Retrofit.Builder provideRetrofitBuilder(HttpClientModule instance) {
    // Stops a null builder here with a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideRetrofitBuilder(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
