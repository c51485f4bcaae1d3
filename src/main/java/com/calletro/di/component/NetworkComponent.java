/*
 * Owns one OkHttpWrapper for as long as it lives; ComponentHolder keeps a single instance of this
 * class.
 */
package com.calletro.di.component;

import com.calletro.util.server.OkHttpWrapper;

/**
 * The HTTP client for the Calletro2 API, one for the app.
 */
public class NetworkComponent {
  private final OkHttpWrapper calletro2Client = new OkHttpWrapper();

  public OkHttpWrapper getCalletro2Client() {
    return calletro2Client;
  }
}
