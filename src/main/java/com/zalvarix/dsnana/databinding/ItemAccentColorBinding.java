/*
 * Binds a FrameLayout-rooted layout holding an ImageView, an inner LinearLayout, a TextView and a
 * plain View. The inflate overloads build the tree and call bind. bind looks up the four children
 * by ID and builds the binding only if all are present, otherwise throwing on the first one
 * missing.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvarix.dsnana.R;

public final class ItemAccentColorBinding implements ViewBinding {
  /**
   * The FrameLayout root is separate from colorItemRoot, a LinearLayout found by ID beneath it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView checkIcon;

  @NonNull
  public final LinearLayout colorItemRoot;

  @NonNull
  public final TextView colorLabel;

  /**
   * Declared as plain View, so bind accepts any view class carrying this ID.
   */
  @NonNull
  public final View colorSwatch;

  private ItemAccentColorBinding(@NonNull FrameLayout rootView, @NonNull ImageView checkIcon,
      @NonNull LinearLayout colorItemRoot, @NonNull TextView colorLabel,
      @NonNull View colorSwatch) {
    this.rootView = rootView;
    this.checkIcon = checkIcon;
    this.colorItemRoot = colorItemRoot;
    this.colorLabel = colorLabel;
    this.colorSwatch = colorSwatch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAccentColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAccentColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the new FrameLayout root is returned, not parent, which keeps the cast in
    // bind valid.
    View root = inflater.inflate(R.layout.item_accent_color, parent, false);
    // A true flag requires a non-null parent for addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAccentColorBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // Order matters for the message: if checkIcon and colorSwatch are both absent, checkIcon is
    // reported.
    missingId: {
      id = R.id.checkIcon;
      ImageView checkIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkIcon == null) {
        break missingId;
      }

      id = R.id.colorItemRoot;
      LinearLayout colorItemRoot = ViewBindings.findChildViewById(rootView, id);
      if (colorItemRoot == null) {
        break missingId;
      }

      id = R.id.colorLabel;
      TextView colorLabel = ViewBindings.findChildViewById(rootView, id);
      if (colorLabel == null) {
        break missingId;
      }

      id = R.id.colorSwatch;
      View colorSwatch = ViewBindings.findChildViewById(rootView, id);
      if (colorSwatch == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other type throws ClassCastException here.
      return new ItemAccentColorBinding((FrameLayout) rootView, checkIcon, colorItemRoot,
          colorLabel, colorSwatch);
    }
    // Converts the failing ID into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
