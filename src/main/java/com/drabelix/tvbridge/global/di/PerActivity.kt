/*
 * Dagger scope for bindings shared within one ActivityComponent instance.
 */
package com.drabelix.tvbridge.global.di

import javax.inject.Scope

import kotlin.annotation.AnnotationRetention

@Scope
@Retention(value = AnnotationRetention.RUNTIME)
annotation class PerActivity
