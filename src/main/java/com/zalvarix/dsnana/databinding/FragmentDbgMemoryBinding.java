/*
 * Binds a LinearLayout-rooted pane holding three buttons, an EditText and a RecyclerView. The
 * inflate overloads create a detached or attached root and pass it to bind. bind resolves all five
 * children before calling the private constructor, and otherwise throws a NullPointerException
 * naming the first missing ID.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvarix.dsnana.R;

public final class FragmentDbgMemoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMemGo;

  @NonNull
  public final Button btnMemNext;

  @NonNull
  public final Button btnMemPrev;

  @NonNull
  public final EditText etMemAddr;

  @NonNull
  public final RecyclerView rvMemory;

  private FragmentDbgMemoryBinding(@NonNull LinearLayout rootView, @NonNull Button btnMemGo,
      @NonNull Button btnMemNext, @NonNull Button btnMemPrev, @NonNull EditText etMemAddr,
      @NonNull RecyclerView rvMemory) {
    this.rootView = rootView;
    this.btnMemGo = btnMemGo;
    this.btnMemNext = btnMemNext;
    this.btnMemPrev = btnMemPrev;
    this.etMemAddr = etMemAddr;
    this.rvMemory = rvMemory;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDbgMemoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout attributes yield no container-specific params, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDbgMemoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false here so the call returns the new root even when a parent is supplied.
    View root = inflater.inflate(R.layout.fragment_dbg_memory, parent, false);
    // When true, parent must be non-null for addView to succeed.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDbgMemoryBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // If only rvMemory is missing, the four earlier lookups succeed and id is left at
    // R.id.rvMemory when the block is exited.
    missingId: {
      id = R.id.btnMemGo;
      Button btnMemGo = ViewBindings.findChildViewById(rootView, id);
      if (btnMemGo == null) {
        break missingId;
      }

      id = R.id.btnMemNext;
      Button btnMemNext = ViewBindings.findChildViewById(rootView, id);
      if (btnMemNext == null) {
        break missingId;
      }

      id = R.id.btnMemPrev;
      Button btnMemPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnMemPrev == null) {
        break missingId;
      }

      id = R.id.etMemAddr;
      EditText etMemAddr = ViewBindings.findChildViewById(rootView, id);
      if (etMemAddr == null) {
        break missingId;
      }

      id = R.id.rvMemory;
      RecyclerView rvMemory = ViewBindings.findChildViewById(rootView, id);
      if (rvMemory == null) {
        break missingId;
      }

      // Reached only after all five children were found, so none of the final fields is null.
      return new FragmentDbgMemoryBinding((LinearLayout) rootView, btnMemGo, btnMemNext, btnMemPrev,
          etMemAddr, rvMemory);
    }
    // A lookup failure surfaces as a NullPointerException carrying the resource name, not as a
    // null field seen later.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
