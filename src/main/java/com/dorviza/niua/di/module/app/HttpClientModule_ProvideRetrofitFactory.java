/*
 * Assembles the Retrofit instance by passing a Retrofit.Builder, the OkHttpClient and a base
 * HttpUrl into HttpClientModule.provideRetrofit. Its inputs come from the builder factory and the
 * client factory, and the client factory in turn draws on the OkHttp builder and the interceptors.
 * ServiceModule later turns the Retrofit result into service interfaces.
 */
package com.dorviza.niua.di.module.app;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class HttpClientModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final HttpClientModule module;

  private final Provider<Retrofit.Builder> builderProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<HttpUrl> httpUrlProvider;

  public HttpClientModule_ProvideRetrofitFactory(HttpClientModule module,
      Provider<Retrofit.Builder> builderProvider, Provider<OkHttpClient> clientProvider,
      Provider<HttpUrl> httpUrlProvider) {
    this.module = module;
    this.builderProvider = builderProvider;
    this.clientProvider = clientProvider;
    this.httpUrlProvider = httpUrlProvider;
  }

  @Override
  public Retrofit get() {
    // Each provider is asked at call time. If the client provider is not cached, every Retrofit
    // built here gets a newly built OkHttpClient.
    return provideRetrofit(module, builderProvider.get(), clientProvider.get(), httpUrlProvider.get());
  }

  public static HttpClientModule_ProvideRetrofitFactory create(HttpClientModule module,
      Provider<Retrofit.Builder> builderProvider, Provider<OkHttpClient> clientProvider,
      Provider<HttpUrl> httpUrlProvider) {
    return new HttpClientModule_ProvideRetrofitFactory(module, builderProvider, clientProvider, httpUrlProvider);
  }

  public static Retrofit provideRetrofit(HttpClientModule instance, Retrofit.Builder builder,
      OkHttpClient okhttpClient, HttpUrl httpUrl) {
    // checkNotNull makes a null Retrofit from the module fail at once with a NullPointerException
    // and this message.
    return Preconditions.checkNotNull(instance.provideRetrofit(builder, okhttpClient, httpUrl), "Cannot return null from a non-@Nullable @Provides method");
  }
}
