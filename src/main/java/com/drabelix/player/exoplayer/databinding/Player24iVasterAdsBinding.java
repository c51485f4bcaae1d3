/*
 * Holds typed references to the four child views of the player24i_vaster_ads layout, whose root is
 * a ConstraintLayout. inflate builds the view tree from the layout and hands the root to bind,
 * which looks up each child by id and fails with the resource name of the first one it cannot
 * find.
 */
package com.drabelix.player.exoplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabelix.player.exoplayer.R;

/**
 * Binding for the ads overlay: icon, "more", progress and skip views.
 */
public final class Player24iVasterAdsBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final ImageView adIcon;

   @NonNull
   public final TextView adMore;

   @NonNull
   public final TextView adProgress;

   @NonNull
   public final TextView adSkip;

   private Player24iVasterAdsBinding(@NonNull ConstraintLayout rootView,
       @NonNull ImageView adIcon, @NonNull TextView adMore, @NonNull TextView adProgress,
       @NonNull TextView adSkip) {
      this.rootView = rootView;
      this.adIcon = adIcon;
      this.adMore = adMore;
      this.adProgress = adProgress;
      this.adSkip = adSkip;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static Player24iVasterAdsBinding inflate(@NonNull LayoutInflater inflater) {
      // With a null parent, the root's layout params are not applied and nothing is attached.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static Player24iVasterAdsBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // Passing false makes the inflater return the layout root rather than parent; parent still
      // supplies layout params, and the root is added by hand below.
      View root = inflater.inflate(R.layout.player24i_vaster_ads, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

   @NonNull
   public static Player24iVasterAdsBinding bind(@NonNull View rootView) {
      // Kept outside the block so that after a break it holds the id of the view that was missing.
      int id;
      missingId: {
        id = R.id.ad_icon;
        ImageView adIcon = ViewBindings.findChildViewById(rootView, id);
        if (adIcon == null) {
          break missingId;
        }

        id = R.id.ad_more;
        TextView adMore = ViewBindings.findChildViewById(rootView, id);
        if (adMore == null) {
          break missingId;
        }

        id = R.id.ad_progress;
        TextView adProgress = ViewBindings.findChildViewById(rootView, id);
        if (adProgress == null) {
          break missingId;
        }

        id = R.id.ad_skip;
        TextView adSkip = ViewBindings.findChildViewById(rootView, id);
        if (adSkip == null) {
          break missingId;
        }

        // The cast throws ClassCastException if rootView is not a ConstraintLayout.
        return new Player24iVasterAdsBinding((ConstraintLayout) rootView, adIcon, adMore,
            adProgress, adSkip);
      }
      // getResourceName turns the id into a package:id/entry name for the error message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
