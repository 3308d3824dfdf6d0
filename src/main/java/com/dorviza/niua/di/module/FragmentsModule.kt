/*
 * Dagger module that only registers BaseFragmentComponent as a subcomponent and provides no
 * bindings.
 */
package com.dorviza.niua.di.module

import com.dorviza.niua.di.component.BaseFragmentComponent
import dagger.Module

@Module(subcomponents = [(BaseFragmentComponent::class )])
abstract class FragmentsModule {
}
