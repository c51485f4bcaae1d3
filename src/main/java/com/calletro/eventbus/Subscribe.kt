package com.calletro.eventbus

/**
 * Marks a method of an object subscribed with subscribeObject as the receiver of its parameter's
 * events.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe
