/*
 * A singleton holder that exposes the injected SampleService.
 */
package com.dorviza.niua.http.service

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ServiceManager @Inject constructor(
    val sampleService: SampleService,
)
