/*
 * Equips a BaseModel with its ServiceManager and its SchedulerProvider through two setters.
 * injectMembers fetches each from its provider and sets the service manager before the schedulers.
 * ServiceManager itself comes from ServiceManager_Factory, which sits at the end of the Retrofit
 * chain.
 */
package com.dorviza.niua.mvp.base;

import com.dorviza.niua.di.module.scheduler.SchedulerProvider;
import com.dorviza.niua.http.service.ServiceManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseModel_MembersInjector implements MembersInjector<BaseModel> {
  private final Provider<ServiceManager> serviceManagerProvider;

  private final Provider<SchedulerProvider> schedulersProvider;

  public BaseModel_MembersInjector(Provider<ServiceManager> serviceManagerProvider,
      Provider<SchedulerProvider> schedulersProvider) {
    this.serviceManagerProvider = serviceManagerProvider;
    this.schedulersProvider = schedulersProvider;
  }

  public static MembersInjector<BaseModel> create(Provider<ServiceManager> serviceManagerProvider,
      Provider<SchedulerProvider> schedulersProvider) {
    return new BaseModel_MembersInjector(serviceManagerProvider, schedulersProvider);
  }

  @Override
  public void injectMembers(BaseModel instance) {
    // Obtaining the service manager can trigger the whole chain through SampleService, Retrofit
    // and OkHttpClient if none of those values are cached.
    injectSetServiceManager(instance, serviceManagerProvider.get());
    injectSetSchedulers(instance, schedulersProvider.get());
  }

  public static void injectSetServiceManager(BaseModel instance,
      ServiceManager serviceManager) {
    instance.setServiceManager(serviceManager);
  }

  /**
   * Sets the schedulers with whatever value arrives, null included.
   */
  public static void injectSetSchedulers(BaseModel instance, SchedulerProvider schedulers) {
    instance.setSchedulers(schedulers);
  }
}
