/*
 * Binds a LinearLayout-rooted layout containing one ImageView and one TextView. inflate builds the
 * tree and passes the root to bind. bind finds both children by ID, then calls the private
 * constructor, or throws naming the first ID it could not find.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvarix.dsnana.R;

public final class ItemCartridgeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivRomIcon;

  @NonNull
  public final TextView tvRomName;

  /**
   * Private, so every instance goes through bind and both child fields are non-null.
   */
  private ItemCartridgeBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivRomIcon,
      @NonNull TextView tvRomName) {
    this.rootView = rootView;
    this.ivRomIcon = ivRomIcon;
    this.tvRomName = tvRomName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCartridgeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCartridgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the new root; a given parent only shapes its layout
    // params.
    View root = inflater.inflate(R.layout.item_cartridge, parent, false);
    // Passing true with a null parent fails in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCartridgeBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // The image is checked before the text, so with both missing the message names ivRomIcon.
    missingId: {
      id = R.id.ivRomIcon;
      ImageView ivRomIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRomIcon == null) {
        break missingId;
      }

      id = R.id.tvRomName;
      TextView tvRomName = ViewBindings.findChildViewById(rootView, id);
      if (tvRomName == null) {
        break missingId;
      }

      // Runs only after both lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemCartridgeBinding((LinearLayout) rootView, ivRomIcon, tvRomName);
    }
    // The resource name of the ID that failed is put into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
