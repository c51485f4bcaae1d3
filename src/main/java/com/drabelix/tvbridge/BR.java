/*
 * Fixed integer ids for the bindable names, which the data-binding mapper turns back into text.
 */
package com.drabelix.tvbridge;

/**
 * Binding ids of the app; 0 (_all) stands for every bindable property at once.
 */
public class BR {
  public static final int _all = 0;

  public static final int urlSetterVisibility = 1;

  public static final int viewModel = 2;
}
