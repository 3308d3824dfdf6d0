/*
 * Creates ServiceManager through its constructor, passing the SampleService taken from its
 * provider. BaseModel_MembersInjector later places the result into models.
 */
package com.dorviza.niua.http.service;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceManager_Factory implements Factory<ServiceManager> {
  private final Provider<SampleService> sampleServiceProvider;

  public ServiceManager_Factory(Provider<SampleService> sampleServiceProvider) {
    this.sampleServiceProvider = sampleServiceProvider;
  }

  @Override
  public ServiceManager get() {
    return newInstance(sampleServiceProvider.get());
  }

  public static ServiceManager_Factory create(Provider<SampleService> sampleServiceProvider) {
    return new ServiceManager_Factory(sampleServiceProvider);
  }

  /**
   * Calls the constructor directly, so a null service passes through unchecked.
   */
  public static ServiceManager newInstance(SampleService sampleService) {
    return new ServiceManager(sampleService);
  }
}
