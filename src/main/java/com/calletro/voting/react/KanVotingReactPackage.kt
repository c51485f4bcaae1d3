/*
 * Registers the voting WebView with React Native. It adds no native modules and one
 * VotingViewManager built from the application context, which exposes the KanVotingWebView
 * component.
 */
package com.calletro.voting.react

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class KanVotingReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<ReactContextBaseJavaModule> {
        return emptyList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<VotingViewManager> {
        return listOf(VotingViewManager(reactContext))
    }
}
