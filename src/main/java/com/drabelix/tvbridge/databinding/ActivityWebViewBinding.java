/*
 * Holds the views of activity_web_view and keeps the visibility of the URL field and the Go button
 * in step with the WebViewModel. setViewModel registers the model for change events, and both
 * onFieldChange and invalidateAll set mDirty. executeBindings clears mDirty and copies
 * getUrlSetterVisibility to both views. mDirty is only read or written under the binding's own
 * lock.
 */
package com.drabelix.tvbridge.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.drabelix.tvbridge.BR;
import com.drabelix.player.base.PlayerView;
import com.drabelix.tvbridge.R;
import com.drabelix.tvbridge.webview.client.BridgeWebView;
import com.drabelix.tvbridge.webview.viewmodel.WebViewModel;

/**
 * Binding for layout/activity_web_view: the URL editor and its Go button show while the view
 * model's urlSetterVisibility says so.
 */
public class ActivityWebViewBinding extends ViewDataBinding {
  @NonNull
  public final View blackCurtain;

  @NonNull
  public final Button buttonGo;

  @NonNull
  public final PlayerView exoplayerView;

  @NonNull
  public final EditText url;

  @NonNull
  public final BridgeWebView webview;

  @Nullable
  private WebViewModel mViewModel;

  private boolean mDirty = true;

  public ActivityWebViewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The last argument, 1, reserves one observed slot, which updateRegistration uses as slot 0
    // for the view model.
    super(bindingComponent, root, 1);
    this.blackCurtain = root.findViewById(R.id.black_curtain);
    this.buttonGo = root.findViewById(R.id.button_go);
    this.exoplayerView = root.findViewById(R.id.exoplayer_view);
    this.url = root.findViewById(R.id.url);
    this.webview = root.findViewById(R.id.webview);
    setRootTag(root);
    // Schedules a first bind; while there is no model yet, the views keep whatever the layout set.
    invalidateAll();
  }

  public void setViewModel(@Nullable WebViewModel viewModel) {
    // Slot 0 now observes this model, so its change events reach onFieldChange, and any previous
    // model is released.
    updateRegistration(0, viewModel);
    this.mViewModel = viewModel;
    invalidateAll();
  }

  @Nullable
  public WebViewModel getViewModel() {
    return mViewModel;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    if (BR.viewModel != variableId) {
      return false;
    }
    setViewModel((WebViewModel) variable);
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Only a change to urlSetterVisibility or to the whole object counts here; returning true asks
    // the base class to rebind.
    if (fieldId != BR._all && fieldId != BR.urlSetterVisibility) {
      return false;
    }
    synchronized (this) {
      mDirty = true;
    }
    return true;
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirty = true;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirty;
    }
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      // The flag is cleared before the model is read, so a change that arrives during the bind
      // marks the binding dirty again.
      mDirty = false;
    }
    if (mViewModel != null) {
      int visibility = mViewModel.getUrlSetterVisibility();
      url.setVisibility(visibility);
      buttonGo.setVisibility(visibility);
    }
  }
}
