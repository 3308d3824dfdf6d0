/*
 * Builds the app's singleton object graph: the application, an OkHttp client, a Retrofit instance
 * with its base URL, the sample service, the service manager and a scheduler provider. initialize
 * links each factory to the providers it depends on, so a get on one provider builds its
 * dependencies first, each only once. The public accessors and inject read from these providers.
 * Instances come only from the Builder, since the constructor is private.
 */
package com.dorviza.niua.di.component;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.dorviza.niua.di.module.app.AppModule;
import com.dorviza.niua.di.module.app.AppModule_ProvideApplicationFactory;
import com.dorviza.niua.di.module.app.AppModule_ProvideSchedulerProviderFactory;
import com.dorviza.niua.di.module.app.GlobalConfigModule;
import com.dorviza.niua.di.module.app.GlobalConfigModule_ProvideBaseUrlFactory;
import com.dorviza.niua.di.module.app.GlobalConfigModule_ProvideHttpRequestHandlerFactory;
import com.dorviza.niua.di.module.app.GlobalConfigModule_ProvideInterceptorsFactory;
import com.dorviza.niua.di.module.app.HttpClientModule;
import com.dorviza.niua.di.module.app.HttpClientModule_ProvideClientFactory;
import com.dorviza.niua.di.module.app.HttpClientModule_ProvideOkHttpClientBuilderFactory;
import com.dorviza.niua.di.module.app.HttpClientModule_ProvideRetrofitBuilderFactory;
import com.dorviza.niua.di.module.app.HttpClientModule_ProvideRetrofitFactory;
import com.dorviza.niua.di.module.app.ServiceModule;
import com.dorviza.niua.di.module.app.ServiceModule_ProvideSampleServiceFactory;
import com.dorviza.niua.di.module.scheduler.SchedulerProvider;
import com.dorviza.niua.http.base.interceptor.HttpRequestHandler;
import com.dorviza.niua.http.base.interceptor.RequestInterceptor;
import com.dorviza.niua.http.base.interceptor.RequestInterceptor_Factory;
import com.dorviza.niua.http.service.SampleService;
import com.dorviza.niua.http.service.ServiceManager;
import com.dorviza.niua.http.service.ServiceManager_Factory;
import com.dorviza.niua.mvp.base.BaseApplication;
import com.dorviza.niua.mvp.base.BaseApplication_MembersInjector;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.List;

import javax.inject.Provider;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Every binding of the component is @Singleton, so each provider is wrapped in DoubleCheck. No
 * activity or fragment injector is mapped, so both dispatching injectors get empty maps.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Each field holds a memoizing provider: once a value is built, every later get returns that
   * same instance.
   */
  private Provider<BaseApplication> provideApplicationProvider;

  private Provider<OkHttpClient.Builder> provideOkHttpClientBuilderProvider;

  private Provider<HttpRequestHandler> provideHttpRequestHandlerProvider;

  private Provider<RequestInterceptor> requestInterceptorProvider;

  private Provider<List<Interceptor>> provideInterceptorsProvider;

  private Provider<OkHttpClient> provideClientProvider;

  private Provider<Retrofit.Builder> provideRetrofitBuilderProvider;

  private Provider<HttpUrl> provideBaseUrlProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<SampleService> provideSampleServiceProvider;

  private Provider<ServiceManager> serviceManagerProvider;

  private Provider<SchedulerProvider> provideSchedulerProvider;

  /**
   * Reachable only through Builder.build, which has already checked or defaulted every module.
   */
  private DaggerAppComponent(AppModule appModuleParam,
      GlobalConfigModule globalConfigModuleParam, HttpClientModule httpClientModuleParam,
      ServiceModule serviceModuleParam) {

    initialize(appModuleParam, globalConfigModuleParam, httpClientModuleParam, serviceModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  private DispatchingAndroidInjector<Activity> getDispatchingAndroidInjectorOfActivity() {
    // Both maps are empty, so the injector holds no factory for any activity class or class name.
    return DispatchingAndroidInjector_Factory.<Activity>newInstance(Collections.<Class<?>, Provider<AndroidInjector.Factory<?>>>emptyMap(), Collections.<String, Provider<AndroidInjector.Factory<?>>>emptyMap());
  }

  private DispatchingAndroidInjector<Fragment> getDispatchingAndroidInjectorOfFragment() {
    return DispatchingAndroidInjector_Factory.<Fragment>newInstance(Collections.<Class<?>, Provider<AndroidInjector.Factory<?>>>emptyMap(), Collections.<String, Provider<AndroidInjector.Factory<?>>>emptyMap());
  }

  @SuppressWarnings("unchecked")
  private void initialize(final AppModule appModuleParam,
      final GlobalConfigModule globalConfigModuleParam,
      final HttpClientModule httpClientModuleParam, final ServiceModule serviceModuleParam) {
    // Order matters: each provider is assigned before any line that passes it on, because the
    // factories take the provider object itself, and one used before assignment would be passed as
    // null.
    this.provideApplicationProvider = DoubleCheck.provider(AppModule_ProvideApplicationFactory.create(appModuleParam));
    this.provideOkHttpClientBuilderProvider = DoubleCheck.provider(HttpClientModule_ProvideOkHttpClientBuilderFactory.create(httpClientModuleParam));
    this.provideHttpRequestHandlerProvider = DoubleCheck.provider(GlobalConfigModule_ProvideHttpRequestHandlerFactory.create(globalConfigModuleParam));
    // The interceptor gets the memoized handler provider, so it shares the one HttpRequestHandler
    // instance.
    this.requestInterceptorProvider = DoubleCheck.provider(RequestInterceptor_Factory.create(provideHttpRequestHandlerProvider));
    this.provideInterceptorsProvider = DoubleCheck.provider(GlobalConfigModule_ProvideInterceptorsFactory.create(globalConfigModuleParam));
    // The client depends on the builder, the request interceptor and the interceptor list; none of
    // them is built until the first get on the client.
    this.provideClientProvider = DoubleCheck.provider(HttpClientModule_ProvideClientFactory.create(httpClientModuleParam, provideOkHttpClientBuilderProvider, requestInterceptorProvider, provideInterceptorsProvider));
    this.provideRetrofitBuilderProvider = DoubleCheck.provider(HttpClientModule_ProvideRetrofitBuilderFactory.create(httpClientModuleParam));
    this.provideBaseUrlProvider = DoubleCheck.provider(GlobalConfigModule_ProvideBaseUrlFactory.create(globalConfigModuleParam));
    // Retrofit takes the same client provider that okhttpClient() reads, so both see one
    // OkHttpClient instance.
    this.provideRetrofitProvider = DoubleCheck.provider(HttpClientModule_ProvideRetrofitFactory.create(httpClientModuleParam, provideRetrofitBuilderProvider, provideClientProvider, provideBaseUrlProvider));
    // The service and the service manager chain on Retrofit, so the first serviceManager() call
    // builds the whole network stack down to the client.
    this.provideSampleServiceProvider = DoubleCheck.provider(ServiceModule_ProvideSampleServiceFactory.create(serviceModuleParam, provideRetrofitProvider));
    this.serviceManagerProvider = DoubleCheck.provider(ServiceManager_Factory.create(provideSampleServiceProvider));
    this.provideSchedulerProvider = DoubleCheck.provider(AppModule_ProvideSchedulerProviderFactory.create(appModuleParam));
  }

  @Override
  public void inject(BaseApplication application) {
    // Injection sets only the two dispatching injectors on the application, and a new pair is made
    // on every call, as they are not memoized.
    injectBaseApplication(application);
  }

  @Override
  public BaseApplication baseApplication() {
    // The first call runs the module method, and later calls return the memoized instance; a null
    // from the module throws NullPointerException in the factory.
    return provideApplicationProvider.get();
  }

  @Override
  public OkHttpClient okhttpClient() {
    return provideClientProvider.get();
  }

  @Override
  public ServiceManager serviceManager() {
    return serviceManagerProvider.get();
  }

  @Override
  public SchedulerProvider schedulerProvider() {
    return provideSchedulerProvider.get();
  }

  private BaseApplication injectBaseApplication(BaseApplication instance) {
    BaseApplication_MembersInjector.injectSetActivityInjector(instance, getDispatchingAndroidInjectorOfActivity());
    BaseApplication_MembersInjector.injectSetSupportFragmentInjector(instance, getDispatchingAndroidInjectorOfFragment());
    return instance;
  }

  public static final class Builder {
    private AppModule appModule;

    private GlobalConfigModule globalConfigModule;

    private HttpClientModule httpClientModule;

    private ServiceModule serviceModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // Each setter rejects null at once, so a null module fails when it is passed rather than at
      // build.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder globalConfigModule(GlobalConfigModule globalConfigModule) {
      this.globalConfigModule = Preconditions.checkNotNull(globalConfigModule);
      return this;
    }

    public Builder httpClientModule(HttpClientModule httpClientModule) {
      this.httpClientModule = Preconditions.checkNotNull(httpClientModule);
      return this;
    }

    public Builder serviceModule(ServiceModule serviceModule) {
      this.serviceModule = Preconditions.checkNotNull(serviceModule);
      return this;
    }

    /**
     * AppModule and GlobalConfigModule take constructor arguments, so they must be given;
     * HttpClientModule and ServiceModule are made here when absent.
     */
    public AppComponent build() {
      // checkBuilderRequirement throws IllegalStateException naming the class when a required
      // module was never set.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      Preconditions.checkBuilderRequirement(globalConfigModule, GlobalConfigModule.class);
      if (httpClientModule == null) {
        this.httpClientModule = new HttpClientModule();
      }
      if (serviceModule == null) {
        this.serviceModule = new ServiceModule();
      }
      // Calling build again on the same builder makes a new component from the same modules, whose
      // singletons are separate from the first one's.
      return new DaggerAppComponent(appModule, globalConfigModule, httpClientModule, serviceModule);
    }
  }
}
