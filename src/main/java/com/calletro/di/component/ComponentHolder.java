/*
 * A lazily built, process-wide holder. The first getInstance call creates the Dagger component and
 * the network component. It then passes that network component's single API client to
 * ConnectionManager.init for both of its parameters.
 */
package com.calletro.di.component;

import com.calletro.util.server.ConnectionManager;

/**
 * Holds the app's components; built at start, when it also hands the API client to
 * ConnectionManager.
 */
public class ComponentHolder {
  private static ComponentHolder instance;

  private final AnalyticsStorageComponent component = DaggerAnalyticsStorageComponent.create();
  private final NetworkComponent networkComponent = new NetworkComponent();

  private ComponentHolder() {
    ConnectionManager.init(networkComponent.getCalletro2Client(), networkComponent.getCalletro2Client());
  }

  /**
   * Synchronized, so first calls made at the same time build only one holder and run
   * ConnectionManager.init only once.
   */
  public static synchronized ComponentHolder getInstance() {
    if (instance == null) {
      instance = new ComponentHolder();
    }
    return instance;
  }

  public AnalyticsStorageComponent getComponent() {
    return component;
  }

  public NetworkComponent getNetworkComponent() {
    return networkComponent;
  }
}
