/*
 * Dagger module that only registers BaseActivityComponent as a subcomponent and provides no
 * bindings.
 */
package com.dorviza.niua.di.module

import com.dorviza.niua.di.component.BaseActivityComponent
import dagger.Module

@Module(subcomponents = [(BaseActivityComponent::class)])
abstract class ActivitiesModule {

}
