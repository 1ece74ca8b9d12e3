/*
 * Holds typed references to a LinearLayout-rooted pane with two buttons, an inner LinearLayout, a
 * plain View, a RecyclerView and two text views. Construction runs from inflate to bind to the
 * private constructor. bind builds no partial binding: it throws on the first of the seven views
 * it cannot find.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvarix.dsnana.R;

public final class FragmentDbgBreakpointsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddBreakpoint;

  @NonNull
  public final Button btnContinue;

  /**
   * A LinearLayout child separate from the root; both have the same type, so the root is reached
   * through getRoot and not through this field.
   */
  @NonNull
  public final LinearLayout pausedBanner;

  /**
   * Typed as plain View because bind only needs a match on the ID, so any view class in the layout
   * satisfies it.
   */
  @NonNull
  public final View pausedDivider;

  @NonNull
  public final RecyclerView rvBreakpoints;

  @NonNull
  public final TextView tvPausedAt;

  @NonNull
  public final TextView tvRegisters;

  private FragmentDbgBreakpointsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAddBreakpoint, @NonNull Button btnContinue,
      @NonNull LinearLayout pausedBanner, @NonNull View pausedDivider,
      @NonNull RecyclerView rvBreakpoints, @NonNull TextView tvPausedAt,
      @NonNull TextView tvRegisters) {
    this.rootView = rootView;
    this.btnAddBreakpoint = btnAddBreakpoint;
    this.btnContinue = btnContinue;
    this.pausedBanner = pausedBanner;
    this.pausedDivider = pausedDivider;
    this.rvBreakpoints = rvBreakpoints;
    this.tvPausedAt = tvPausedAt;
    this.tvRegisters = tvRegisters;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDbgBreakpointsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDbgBreakpointsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the inflater return the new root, not parent, so
    // bind is always handed the layout's own root.
    View root = inflater.inflate(R.layout.fragment_dbg_breakpoints, parent, false);
    // A true flag requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDbgBreakpointsBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // Lookups run in field order, so with both btnContinue and tvRegisters absent the exception
    // names btnContinue.
    missingId: {
      id = R.id.btnAddBreakpoint;
      Button btnAddBreakpoint = ViewBindings.findChildViewById(rootView, id);
      if (btnAddBreakpoint == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      Button btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.pausedBanner;
      LinearLayout pausedBanner = ViewBindings.findChildViewById(rootView, id);
      if (pausedBanner == null) {
        break missingId;
      }

      id = R.id.pausedDivider;
      View pausedDivider = ViewBindings.findChildViewById(rootView, id);
      if (pausedDivider == null) {
        break missingId;
      }

      id = R.id.rvBreakpoints;
      RecyclerView rvBreakpoints = ViewBindings.findChildViewById(rootView, id);
      if (rvBreakpoints == null) {
        break missingId;
      }

      id = R.id.tvPausedAt;
      TextView tvPausedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvPausedAt == null) {
        break missingId;
      }

      id = R.id.tvRegisters;
      TextView tvRegisters = ViewBindings.findChildViewById(rootView, id);
      if (tvRegisters == null) {
        break missingId;
      }

      // The unchecked cast makes a LinearLayout root a precondition of bind; any other root type
      // throws ClassCastException here.
      return new FragmentDbgBreakpointsBinding((LinearLayout) rootView, btnAddBreakpoint,
          btnContinue, pausedBanner, pausedDivider, rvBreakpoints, tvPausedAt, tvRegisters);
    }
    // Builds the message from the resource entry name of the last ID tried, which is the missing
    // one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
