package com.drabelix.tvbridge.global.di

import android.app.Activity

import com.drabelix.tvbridge.webview.viewmodel.WebViewModel

import dagger.Component

import javax.inject.Provider

/**
 * Here is the main dependency injector definition
 * You can read more about it from the google developers resources [https://developer.android.com/training/dependency-injection/dagger-android]
 * In short words it injects all needed things into the activity
 */

@PerActivity
@Component(modules = [ActivityModule::class], dependencies = [ApplicationComponent::class])
interface ActivityComponent : ApplicationComponent {
    /**
     * Bound from ActivityModule, so each component exposes the activity it was built for.
     */
    val activity: Activity

    /**
     * A Provider hands out a WebViewModel on each get() call. This keeps it lazy rather than
     * building one when the component is created.
     */
    val viewModelFactory: Provider<WebViewModel>
}
