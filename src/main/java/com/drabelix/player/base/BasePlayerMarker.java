/*
 * Declares an empty public class that carries no fields or methods.
 */
package com.drabelix.player.base;

public class BasePlayerMarker {}
