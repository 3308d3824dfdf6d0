/*
 * Declares the two RxJava schedulers, UI and IO, that implementations must supply.
 */
package com.dorviza.niua.di.module.scheduler

import io.reactivex.Scheduler

interface SchedulerProvider {
    fun ui(): Scheduler

    fun io(): Scheduler
}
