package com.drabelix.tvbridge.configuration

/**
 * Filled by Gson from the "userAgent" object. When value stays null, no override is given.
 */
class UserAgent {
    /**
     *  Overriding the value of the User Agent, like this can we test how our app will work
     *  with different hardware
     */
    var value: String? = null

    /**
     * When false then it only allows to change the Model, when true -  we change other
     * fields instead
     */
    var isUseFixedUserAgent: Boolean = false
}
