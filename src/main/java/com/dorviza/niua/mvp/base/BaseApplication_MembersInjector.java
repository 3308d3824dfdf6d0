/*
 * Fills a BaseApplication's two injector slots, one for activities and one for support fragments,
 * by calling its setters. injectMembers sets the activity injector first and the fragment injector
 * second. Each dispatcher is fetched from its provider at that moment. The static helpers let each
 * setter be driven separately.
 */
package com.dorviza.niua.mvp.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

/**
 * Keeps only the providers. The dispatchers themselves are read when injectMembers runs, not when
 * this object is built.
 */
public final class BaseApplication_MembersInjector implements MembersInjector<BaseApplication> {
  private final Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider;

  private final Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider;

  public BaseApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider,
      Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider) {
    this.activityInjectorProvider = activityInjectorProvider;
    this.supportFragmentInjectorProvider = supportFragmentInjectorProvider;
  }

  public static MembersInjector<BaseApplication> create(
      Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider,
      Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider) {
    return new BaseApplication_MembersInjector(activityInjectorProvider, supportFragmentInjectorProvider);
  }

  @Override
  public void injectMembers(BaseApplication instance) {
    // The call order is fixed here: the activity setter always runs before the support fragment
    // setter.
    injectSetActivityInjector(instance, activityInjectorProvider.get());
    injectSetSupportFragmentInjector(instance, supportFragmentInjectorProvider.get());
  }

  /**
   * Passes the value straight to the setter with no null check.
   */
  public static void injectSetActivityInjector(BaseApplication instance,
      DispatchingAndroidInjector<Activity> activityInjector) {
    instance.setActivityInjector(activityInjector);
  }

  public static void injectSetSupportFragmentInjector(BaseApplication instance,
      DispatchingAndroidInjector<Fragment> supportFragmentInjector) {
    instance.setSupportFragmentInjector(supportFragmentInjector);
  }
}
