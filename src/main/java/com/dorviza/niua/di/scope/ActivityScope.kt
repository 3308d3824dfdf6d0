/*
 * A javax.inject scope annotation kept at runtime; bindings marked with it share one instance
 * within a component that carries it.
 */
package com.dorviza.niua.di.scope

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Scope
annotation class ActivityScope
