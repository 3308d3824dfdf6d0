/*
 * Produces the SampleService by handing a Retrofit instance to ServiceModule.provideSampleService.
 * The Retrofit comes from its provider only when get() runs, which chains back through the
 * Retrofit, client and builder factories.
 */
package com.dorviza.niua.di.module.app;

import com.dorviza.niua.http.service.SampleService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ServiceModule_ProvideSampleServiceFactory implements Factory<SampleService> {
  private final ServiceModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ServiceModule_ProvideSampleServiceFactory(ServiceModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SampleService get() {
    // The Retrofit is fetched on each call, so how often the upstream chain is rebuilt depends on
    // how that provider caches.
    return provideSampleService(module, retrofitProvider.get());
  }

  public static ServiceModule_ProvideSampleServiceFactory create(ServiceModule module,
      Provider<Retrofit> retrofitProvider) {
    return new ServiceModule_ProvideSampleServiceFactory(module, retrofitProvider);
  }

  public static SampleService provideSampleService(ServiceModule instance, Retrofit retrofit) {
    // Throws a NullPointerException with this message if the module yields no service.
    return Preconditions.checkNotNull(instance.provideSampleService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
