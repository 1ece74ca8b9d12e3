/*
 * Wraps the activity_main layout, whose FrameLayout root holds eight looked-up views, among them a
 * RecyclerView and the project's ShaderBackgroundView. Both inflate overloads end in bind. bind
 * finds each id in field order and builds the binding only when all eight exist; otherwise it
 * throws a NullPointerException naming the first missing id.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalvarix.dsnana.R;
import com.zalvarix.dsnana.ui.ShaderBackgroundView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the root to it; a layout with another root class fails
   * with ClassCastException at that cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnChooseFolder;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final RecyclerView rvRoms;

  @NonNull
  public final ShaderBackgroundView shaderBackground;

  @NonNull
  public final TextView tvEmptyState;

  @NonNull
  public final TextView tvRomFolderPath;

  /**
   * Typed as LinearLayout, not TextView; the view with this id must be a LinearLayout, or bind
   * throws ClassCastException.
   */
  @NonNull
  public final LinearLayout tvRomsLabel;

  /**
   * Only bind calls this, after every lookup has succeeded, so all eight fields are set and
   * non-null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnChooseFolder, @NonNull ImageButton btnSettings,
      @NonNull ImageView ivLogo, @NonNull RecyclerView rvRoms,
      @NonNull ShaderBackgroundView shaderBackground, @NonNull TextView tvEmptyState,
      @NonNull TextView tvRomFolderPath, @NonNull LinearLayout tvRomsLabel) {
    this.rootView = rootView;
    this.btnChooseFolder = btnChooseFolder;
    this.btnSettings = btnSettings;
    this.ivLogo = ivLogo;
    this.rvRoms = rvRoms;
    this.shaderBackground = shaderBackground;
    this.tvEmptyState = tvEmptyState;
    this.tvRomFolderPath = tvRomFolderPath;
    this.tvRomsLabel = tvRomsLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes parent to the inflater only for layout params, always with attachToRoot false, then
   * adds the root itself so that bind receives the inflated root. attachToParent true needs a
   * non-null parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if btnChooseFolder and btnSettings are present but ivLogo is missing, the third check
   * breaks with id equal to R.id.ivLogo, and the exception names ivLogo. Later ids are never
   * checked.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the shared error path, which reports the last id tried.
    int id;
    missingId: {
      id = R.id.btnChooseFolder;
      MaterialButton btnChooseFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseFolder == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.rvRoms;
      RecyclerView rvRoms = ViewBindings.findChildViewById(rootView, id);
      if (rvRoms == null) {
        break missingId;
      }

      id = R.id.shaderBackground;
      // The assignment casts the found view to ShaderBackgroundView, so the layout must use this
      // class or a subclass under this id.
      ShaderBackgroundView shaderBackground = ViewBindings.findChildViewById(rootView, id);
      if (shaderBackground == null) {
        break missingId;
      }

      id = R.id.tvEmptyState;
      TextView tvEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyState == null) {
        break missingId;
      }

      id = R.id.tvRomFolderPath;
      TextView tvRomFolderPath = ViewBindings.findChildViewById(rootView, id);
      if (tvRomFolderPath == null) {
        break missingId;
      }

      id = R.id.tvRomsLabel;
      LinearLayout tvRomsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRomsLabel == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, btnChooseFolder, btnSettings, ivLogo,
          rvRoms, shaderBackground, tvEmptyState, tvRomFolderPath, tvRomsLabel);
    }
    // Runs only after a break; id then holds the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
