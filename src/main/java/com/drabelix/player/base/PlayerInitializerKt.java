/*
 * Java entry points that call PlayerBase.initializePlayer with a coroutine Continuation;
 * initializePlayer forwards to deprecatedInitializePlayer, which forwards to
 * invokeInitializePlayer.
 */
package com.drabelix.player.base;

import kotlin.ReplaceWith;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.jetbrains.annotations.Nullable;

public final class PlayerInitializerKt {

  @kotlin.Deprecated(message = "Use full initializePlayer",
      replaceWith = @ReplaceWith(expression = "initializePlayer", imports = {}))
  @Nullable
  public static Object deprecatedInitializePlayer(PlayerBase base, Continuation continuation) {
    return invokeInitializePlayer(base, continuation);
  }

  public static Object initializePlayer(PlayerBase base, Continuation continuation) {
    return deprecatedInitializePlayer(base, continuation);
  }

  @kotlin.Deprecated(message = "Use full initializePlayer",
      replaceWith = @ReplaceWith(expression = "initializePlayer", imports = {}))
  public static Object invokeInitializePlayer(PlayerBase base, Continuation continuation) {
    // Under the Kotlin suspend calling convention, base resumes the continuation later when it
    // returns the COROUTINE_SUSPENDED marker, so that marker must reach the caller unchanged; a
    // direct result such as 5 is discarded.
    Object result = base.initializePlayer(continuation);
    // Propagate suspension; otherwise the call completed and yields Unit
    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
      return result;
    }
    return Unit.INSTANCE;
  }
}
