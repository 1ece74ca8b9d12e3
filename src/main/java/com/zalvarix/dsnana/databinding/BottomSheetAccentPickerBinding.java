/*
 * Wraps the bottom_sheet_accent_picker layout, a LinearLayout root with one RecyclerView. Both
 * inflate overloads end in bind, which throws a NullPointerException naming rvColors when that
 * view is absent.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvarix.dsnana.R;

public final class BottomSheetAccentPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvColors;

  private BottomSheetAccentPickerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvColors) {
    this.rootView = rootView;
    this.rvColors = rvColors;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetAccentPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached, with parent used only for layout params, then adds the root when asked;
   * attachToParent true requires a non-null parent.
   */
  @NonNull
  public static BottomSheetAccentPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_sheet_accent_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetAccentPickerBinding bind(@NonNull View rootView) {
    // With a single required view no labelled block is needed, and the missing id is named
    // directly in the throw.
    int id = R.id.rvColors;
    RecyclerView rvColors = ViewBindings.findChildViewById(rootView, id);
    if (rvColors == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    // The cast fails with ClassCastException if the layout's root is not a LinearLayout.
    return new BottomSheetAccentPickerBinding((LinearLayout) rootView, rvColors);
  }
}
