/*
 * Injects a presenter of type P into a BaseInjectActivity by calling setPresenter with a value
 * taken from the provider. P is bound by IPresenter, so the same injector serves any activity
 * presenter type.
 */
package com.dorviza.niua.mvp.base;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseInjectActivity_MembersInjector<P extends IPresenter> implements MembersInjector<BaseInjectActivity<P>> {
  private final Provider<P> presenterProvider;

  public BaseInjectActivity_MembersInjector(Provider<P> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static <P extends IPresenter> MembersInjector<BaseInjectActivity<P>> create(
      Provider<P> presenterProvider) {
    return new BaseInjectActivity_MembersInjector<P>(presenterProvider);
  }

  @Override
  public void injectMembers(BaseInjectActivity<P> instance) {
    // A new provider lookup happens per injected instance.
    injectSetPresenter(instance, presenterProvider.get());
  }

  public static <P extends IPresenter> void injectSetPresenter(BaseInjectActivity<P> instance,
      P presenter) {
    instance.setPresenter(presenter);
  }
}
