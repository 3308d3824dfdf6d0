/*
 * Injects a presenter of type P into a BaseInjectFragment by calling setPresenter with the
 * provider's value. This mirrors the activity injector for fragments.
 */
package com.dorviza.niua.mvp.base;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseInjectFragment_MembersInjector<P extends IPresenter> implements MembersInjector<BaseInjectFragment<P>> {
  private final Provider<P> presenterProvider;

  public BaseInjectFragment_MembersInjector(Provider<P> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static <P extends IPresenter> MembersInjector<BaseInjectFragment<P>> create(
      Provider<P> presenterProvider) {
    return new BaseInjectFragment_MembersInjector<P>(presenterProvider);
  }

  @Override
  public void injectMembers(BaseInjectFragment<P> instance) {
    // The presenter is taken from the provider at each injection, not stored here.
    injectSetPresenter(instance, presenterProvider.get());
  }

  public static <P extends IPresenter> void injectSetPresenter(BaseInjectFragment<P> instance,
      P presenter) {
    instance.setPresenter(presenter);
  }
}
