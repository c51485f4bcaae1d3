/*
 * Static helpers that submit work to a ListeningExecutorService and return the Future: a takes a
 * Runnable, b a Runnable with a result object, c a Callable; each calls a different numbered
 * submit variant.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class a {

  public static Future a(ListeningExecutorService listeningExecutorService,
      Runnable runnable) {
    return listeningExecutorService.submit_3(runnable);
  }

  public static Future b(
      ListeningExecutorService listeningExecutorService, Runnable runnable, Object obj) {
    return listeningExecutorService.submit_4(runnable, obj);
  }

  public static Future c(ListeningExecutorService listeningExecutorService,
      Callable callable) {
    return listeningExecutorService.submit_2(callable);
  }
}
