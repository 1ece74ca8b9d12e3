/*
 * Binds a LinearLayout-rooted pane with three buttons, an EditText, a RecyclerView, two spinners
 * and a status TextView. Control always flows from inflate to bind to the private constructor, and
 * bind is the only place the views are looked up. bind checks the eight children in field order
 * and throws on the first one absent, so a binding object never exists with a missing view.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvarix.dsnana.R;

public final class FragmentDbgSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFirstScan;

  @NonNull
  public final Button btnNextScan;

  @NonNull
  public final Button btnResetScan;

  @NonNull
  public final EditText etSearchValue;

  @NonNull
  public final RecyclerView rvSearchResults;

  /**
   * Both spinners share one type, so only their distinct IDs keep bind from returning the same
   * view for each.
   */
  @NonNull
  public final Spinner spinCompareType;

  @NonNull
  public final Spinner spinValueType;

  @NonNull
  public final TextView tvScanStatus;

  private FragmentDbgSearchBinding(@NonNull LinearLayout rootView, @NonNull Button btnFirstScan,
      @NonNull Button btnNextScan, @NonNull Button btnResetScan, @NonNull EditText etSearchValue,
      @NonNull RecyclerView rvSearchResults, @NonNull Spinner spinCompareType,
      @NonNull Spinner spinValueType, @NonNull TextView tvScanStatus) {
    this.rootView = rootView;
    this.btnFirstScan = btnFirstScan;
    this.btnNextScan = btnNextScan;
    this.btnResetScan = btnResetScan;
    this.etSearchValue = etSearchValue;
    this.rvSearchResults = rvSearchResults;
    this.spinCompareType = spinCompareType;
    this.spinValueType = spinValueType;
    this.tvScanStatus = tvScanStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDbgSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, leaving placement of the root to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDbgSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the new root; parent, if given, only supplies layout
    // params.
    View root = inflater.inflate(R.layout.fragment_dbg_search, parent, false);
    // A true flag with a null parent fails in addView, so callers that attach must supply a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDbgSearchBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // With etSearchValue and spinValueType both absent, the block exits at etSearchValue, the
    // fourth lookup, and the later spinner is never checked.
    missingId: {
      id = R.id.btnFirstScan;
      Button btnFirstScan = ViewBindings.findChildViewById(rootView, id);
      if (btnFirstScan == null) {
        break missingId;
      }

      id = R.id.btnNextScan;
      Button btnNextScan = ViewBindings.findChildViewById(rootView, id);
      if (btnNextScan == null) {
        break missingId;
      }

      id = R.id.btnResetScan;
      Button btnResetScan = ViewBindings.findChildViewById(rootView, id);
      if (btnResetScan == null) {
        break missingId;
      }

      id = R.id.etSearchValue;
      EditText etSearchValue = ViewBindings.findChildViewById(rootView, id);
      if (etSearchValue == null) {
        break missingId;
      }

      id = R.id.rvSearchResults;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.spinCompareType;
      Spinner spinCompareType = ViewBindings.findChildViewById(rootView, id);
      if (spinCompareType == null) {
        break missingId;
      }

      id = R.id.spinValueType;
      Spinner spinValueType = ViewBindings.findChildViewById(rootView, id);
      if (spinValueType == null) {
        break missingId;
      }

      id = R.id.tvScanStatus;
      TextView tvScanStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvScanStatus == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; a root of any other type throws ClassCastException
      // here even after every lookup succeeded.
      return new FragmentDbgSearchBinding((LinearLayout) rootView, btnFirstScan, btnNextScan,
          btnResetScan, etSearchValue, rvSearchResults, spinCompareType, spinValueType,
          tvScanStatus);
    }
    // The entry name of the ID where the search stopped goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
