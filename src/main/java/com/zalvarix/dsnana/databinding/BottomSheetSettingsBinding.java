/*
 * Wraps the settings bottom sheet layout, whose root is a NestedScrollView, and holds typed
 * references to its children: two text fields, a card, three spinners and five switches. Both
 * inflate overloads build the view tree and pass its root to bind. bind looks up every required
 * child by ID and only then calls the private constructor. If a child is absent, bind stops at the
 * first one in field order and throws a NullPointerException naming that resource.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.zalvarix.dsnana.R;

public final class BottomSheetSettingsBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which narrows the ViewBinding return type to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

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
   * Private, so instances come only from bind, which passes a view here only after its lookup
   * returned non-null; the fields are final and never reassigned.
   */
  private BottomSheetSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextInputEditText etPrimaryDns, @NonNull TextInputEditText etSecondaryDns,
      @NonNull MaterialCardView rowAccent, @NonNull Spinner spinnerMovementControls,
      @NonNull Spinner spinnerRenderScale, @NonNull Spinner spinnerUpscalerMethod,
      @NonNull SwitchMaterial switchAutoHideControlsWithController,
      @NonNull SwitchMaterial switchDiagnostics,
      @NonNull SwitchMaterial switchFloatingMiniScreen,
      @NonNull SwitchMaterial switchHideOnScreenControls,
      @NonNull SwitchMaterial switchLiveTransport) {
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
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to build layout params from, and the root is
   * left detached for the caller to place.
   */
  @NonNull
  public static BottomSheetSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for that
    // parent type while still returning the inflated root rather than parent, which is what bind
    // needs.
    View root = inflater.inflate(R.layout.bottom_sheet_settings, parent, false);
    // A true flag requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown while the root
    // is already inside parent.
    return bind(root);
  }

  /**
   * Accepts a root inflated elsewhere; it must be a NestedScrollView, or the cast in the return
   * statement throws ClassCastException after all lookups succeed.
   */
  @NonNull
  public static BottomSheetSettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // The labeled block lets a failed lookup jump past the return while id still holds the ID it
    // was searching for; for example, if etPrimaryDns is found but etSecondaryDns is not, id
    // equals R.id.etSecondaryDns at the throw.
    missingId: {
      id = R.id.etPrimaryDns;
      // Searches under rootView for the ID and yields null when nothing matches; the generic
      // return type is inferred from the local variable's declared type.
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

      // Reached only when all eleven lookups returned non-null, which keeps the NonNull contract
      // on every field.
      return new BottomSheetSettingsBinding((NestedScrollView) rootView, etPrimaryDns,
          etSecondaryDns, rowAccent, spinnerMovementControls, spinnerRenderScale,
          spinnerUpscalerMethod, switchAutoHideControlsWithController, switchDiagnostics,
          switchFloatingMiniScreen, switchHideOnScreenControls, switchLiveTransport);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the message
    // identifies the layout element; it throws Resources.NotFoundException if the ID is not a
    // known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
