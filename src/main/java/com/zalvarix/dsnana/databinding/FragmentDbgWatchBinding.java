/*
 * Binds a LinearLayout-rooted pane with one button and one RecyclerView. Inflating hands the root
 * to bind, which resolves both children and throws a NullPointerException naming the first one
 * missing. Only then does it build the binding.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvarix.dsnana.R;

public final class FragmentDbgWatchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddWatch;

  @NonNull
  public final RecyclerView rvWatch;

  private FragmentDbgWatchBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddWatch,
      @NonNull RecyclerView rvWatch) {
    this.rootView = rootView;
    this.btnAddWatch = btnAddWatch;
    this.rvWatch = rvWatch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDbgWatchBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDbgWatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attach false here makes the call return the inflated root rather than parent.
    View root = inflater.inflate(R.layout.fragment_dbg_watch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDbgWatchBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // The button is checked first, so if both children are missing the message names btnAddWatch.
    missingId: {
      id = R.id.btnAddWatch;
      Button btnAddWatch = ViewBindings.findChildViewById(rootView, id);
      if (btnAddWatch == null) {
        break missingId;
      }

      id = R.id.rvWatch;
      RecyclerView rvWatch = ViewBindings.findChildViewById(rootView, id);
      if (rvWatch == null) {
        break missingId;
      }

      // Both lookups succeeded, and the root must be a LinearLayout for this cast to pass.
      return new FragmentDbgWatchBinding((LinearLayout) rootView, btnAddWatch, rvWatch);
    }
    // id still holds the ID whose lookup failed, so its resource name identifies which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
