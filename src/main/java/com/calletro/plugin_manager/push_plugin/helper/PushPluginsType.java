/*
 * Only one service is listed, and its constant name is lowercase.
 */
package com.calletro.plugin_manager.push_plugin.helper;

/**
 * The push services a push plug-in talks to.
 */
public enum PushPluginsType {
    firebase
}
