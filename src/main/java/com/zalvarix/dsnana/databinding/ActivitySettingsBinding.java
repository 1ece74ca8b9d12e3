/*
 * Wraps the activity_settings layout, whose LinearLayout root holds twelve looked-up views: text
 * fields, spinners, switches, a card and a toolbar. Both inflate overloads finish in bind, which
 * looks up each id in field order. bind returns a binding only when all twelve exist; otherwise it
 * throws a NullPointerException naming the first missing id. The constructor is private, so every
 * instance has all fields set.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.zalvarix.dsnana.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * A LinearLayout here, unlike the FrameLayout roots of the emulator and main bindings; bind
   * casts the root to this class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etPrimaryDns;

  @NonNull
  public final TextInputEditText etSecondaryDns;

  @NonNull
  public final MaterialCardView rowAccent;

  @NonNull
  public final Spinner spinnerMovementControls;

  @NonNull
  public final Spinner spinnerRenderScale;

  @NonNull
  public final Spinner spinnerUpscalerMethod;

  /**
   * The switch fields use the Material SwitchMaterial class, so a plain Switch or a SwitchCompat
   * under these ids would fail the cast during bind.
   */
  @NonNull
  public final SwitchMaterial switchAutoHideControlsWithController;

  @NonNull
  public final SwitchMaterial switchDiagnostics;

  @NonNull
  public final SwitchMaterial switchFloatingMiniScreen;

  @NonNull
  public final SwitchMaterial switchHideOnScreenControls;

  @NonNull
  public final SwitchMaterial switchLiveTransport;

  /**
   * This is the AndroidX Toolbar, not android.widget.Toolbar; the layout must declare this class
   * or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Called only by bind, with views already checked non-null; it stores them without further
   * checks.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etPrimaryDns, @NonNull TextInputEditText etSecondaryDns,
      @NonNull MaterialCardView rowAccent, @NonNull Spinner spinnerMovementControls,
      @NonNull Spinner spinnerRenderScale, @NonNull Spinner spinnerUpscalerMethod,
      @NonNull SwitchMaterial switchAutoHideControlsWithController,
      @NonNull SwitchMaterial switchDiagnostics,
      @NonNull SwitchMaterial switchFloatingMiniScreen,
      @NonNull SwitchMaterial switchHideOnScreenControls,
      @NonNull SwitchMaterial switchLiveTransport, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.etPrimaryDns = etPrimaryDns;
    this.etSecondaryDns = etSecondaryDns;
    this.rowAccent = rowAccent;
    this.spinnerMovementControls = spinnerMovementControls;
    this.spinnerRenderScale = spinnerRenderScale;
    this.spinnerUpscalerMethod = spinnerUpscalerMethod;
    this.switchAutoHideControlsWithController = switchAutoHideControlsWithController;
    this.switchDiagnostics = switchDiagnostics;
    this.switchFloatingMiniScreen = switchFloatingMiniScreen;
    this.switchHideOnScreenControls = switchHideOnScreenControls;
    this.switchLiveTransport = switchLiveTransport;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root given to bind, the LinearLayout that contains every field's view.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is always inflated detached, with parent supplying only layout params, and is then
   * added if requested. This way bind gets the layout root rather than the parent. attachToParent
   * true with a null parent fails at addView.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs twelve checks in declaration order, and the first null stops the sequence. Example: if
   * etPrimaryDns and etSecondaryDns exist but rowAccent does not, the break happens with id set to
   * R.id.rowAccent. The message then names rowAccent even if later views are also absent.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the shared error path, which reports the last id tried.
    int id;
    missingId: {
      id = R.id.etPrimaryDns;
      // The typed assignment casts the found view to TextInputEditText. A view of another class
      // with this id throws ClassCastException rather than reaching the null check.
      TextInputEditText etPrimaryDns = ViewBindings.findChildViewById(rootView, id);
      if (etPrimaryDns == null) {
        break missingId;
      }

      id = R.id.etSecondaryDns;
      TextInputEditText etSecondaryDns = ViewBindings.findChildViewById(rootView, id);
      if (etSecondaryDns == null) {
        break missingId;
      }

      id = R.id.rowAccent;
      MaterialCardView rowAccent = ViewBindings.findChildViewById(rootView, id);
      if (rowAccent == null) {
        break missingId;
      }

      id = R.id.spinnerMovementControls;
      // The cast target is android.widget.Spinner, so any subclass of it in the layout also
      // passes.
      Spinner spinnerMovementControls = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMovementControls == null) {
        break missingId;
      }

      id = R.id.spinnerRenderScale;
      Spinner spinnerRenderScale = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRenderScale == null) {
        break missingId;
      }

      id = R.id.spinnerUpscalerMethod;
      Spinner spinnerUpscalerMethod = ViewBindings.findChildViewById(rootView, id);
      if (spinnerUpscalerMethod == null) {
        break missingId;
      }

      id = R.id.switchAutoHideControlsWithController;
      SwitchMaterial switchAutoHideControlsWithController = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoHideControlsWithController == null) {
        break missingId;
      }

      id = R.id.switchDiagnostics;
      SwitchMaterial switchDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (switchDiagnostics == null) {
        break missingId;
      }

      id = R.id.switchFloatingMiniScreen;
      SwitchMaterial switchFloatingMiniScreen = ViewBindings.findChildViewById(rootView, id);
      if (switchFloatingMiniScreen == null) {
        break missingId;
      }

      id = R.id.switchHideOnScreenControls;
      SwitchMaterial switchHideOnScreenControls = ViewBindings.findChildViewById(rootView, id);
      if (switchHideOnScreenControls == null) {
        break missingId;
      }

      id = R.id.switchLiveTransport;
      SwitchMaterial switchLiveTransport = ViewBindings.findChildViewById(rootView, id);
      if (switchLiveTransport == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all twelve views were found. The cast to LinearLayout is the last check
      // and fails if the layout root is another class.
      return new ActivitySettingsBinding((LinearLayout) rootView, etPrimaryDns, etSecondaryDns,
          rowAccent, spinnerMovementControls, spinnerRenderScale, spinnerUpscalerMethod,
          switchAutoHideControlsWithController, switchDiagnostics, switchFloatingMiniScreen,
          switchHideOnScreenControls, switchLiveTransport, toolbar);
    }
    // getResourceName gives the full resource name of the failed id, so the message identifies
    // which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
