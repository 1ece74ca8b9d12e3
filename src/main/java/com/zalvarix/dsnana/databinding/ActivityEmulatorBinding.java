/*
 * Wraps the activity_emulator layout: it inflates a view or accepts one already inflated, finds 25
 * child views by id, and exposes them as final fields under a FrameLayout root. Both inflate
 * overloads end in bind, which is also the entry point for a view inflated elsewhere. The private
 * constructor is reached only from bind, so every field of an instance is non-null. A missing id
 * stops construction with a NullPointerException naming that id, and a view of the wrong class
 * fails with a ClassCastException, so the layout and these fields must change together.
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

import com.google.android.material.card.MaterialCardView;
import com.zalvarix.dsnana.R;
import com.zalvarix.dsnana.ui.views.NdsScreenView;
import com.zalvarix.dsnana.ui.views.ThrottleGestureView;
import com.zalvarix.dsnana.ui.views.VirtualDpadView;
import com.zalvarix.dsnana.ui.views.VirtualStickView;

/**
 * An instance holds the root and every listed view, so keeping the binding keeps that whole view
 * tree reachable.
 */
public final class ActivityEmulatorBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the root to that class; a layout with a different root
   * class fails at that cast.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Fields follow the lookup order in bind and the constructor's parameter order. Adding a view
   * means adding a field, a constructor parameter and a bind lookup in matching positions.
   */
  @NonNull
  public final TextView btnA;

  @NonNull
  public final TextView btnB;

  @NonNull
  public final FrameLayout btnDebugger;

  @NonNull
  public final FrameLayout btnFastForward;

  @NonNull
  public final TextView btnL;

  @NonNull
  public final FrameLayout btnPause;

  @NonNull
  public final TextView btnR;

  @NonNull
  public final TextView btnSelect;

  @NonNull
  public final TextView btnStart;

  @NonNull
  public final FrameLayout btnStop;

  @NonNull
  public final FrameLayout btnUtilityToggle;

  @NonNull
  public final TextView btnX;

  @NonNull
  public final TextView btnY;

  @NonNull
  public final MaterialCardView controlBar;

  /**
   * The project view classes VirtualDpadView, VirtualStickView, ThrottleGestureView and
   * NdsScreenView are the cast targets in bind. The layout must use exactly these classes, or
   * subclasses of them, under these ids.
   */
  @NonNull
  public final VirtualDpadView dpadMove;

  @NonNull
  public final FrameLayout faceButtonsGroup;

  @NonNull
  public final ImageView icFastForward;

  @NonNull
  public final ImageView icPause;

  @NonNull
  public final ImageView icUtilityToggle;

  @NonNull
  public final NdsScreenView ndsScreen;

  @NonNull
  public final LinearLayout startSelectGroup;

  @NonNull
  public final VirtualStickView stickMove;

  @NonNull
  public final ThrottleGestureView throttlePad;

  @NonNull
  public final TextView tvDiagnostics;

  @NonNull
  public final TextView tvFps;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded; it stores
   * what it receives without checks.
   */
  private ActivityEmulatorBinding(@NonNull FrameLayout rootView, @NonNull TextView btnA,
      @NonNull TextView btnB, @NonNull FrameLayout btnDebugger,
      @NonNull FrameLayout btnFastForward, @NonNull TextView btnL, @NonNull FrameLayout btnPause,
      @NonNull TextView btnR, @NonNull TextView btnSelect, @NonNull TextView btnStart,
      @NonNull FrameLayout btnStop, @NonNull FrameLayout btnUtilityToggle, @NonNull TextView btnX,
      @NonNull TextView btnY, @NonNull MaterialCardView controlBar,
      @NonNull VirtualDpadView dpadMove, @NonNull FrameLayout faceButtonsGroup,
      @NonNull ImageView icFastForward, @NonNull ImageView icPause,
      @NonNull ImageView icUtilityToggle, @NonNull NdsScreenView ndsScreen,
      @NonNull LinearLayout startSelectGroup, @NonNull VirtualStickView stickMove,
      @NonNull ThrottleGestureView throttlePad, @NonNull TextView tvDiagnostics,
      @NonNull TextView tvFps) {
    this.rootView = rootView;
    this.btnA = btnA;
    this.btnB = btnB;
    this.btnDebugger = btnDebugger;
    this.btnFastForward = btnFastForward;
    this.btnL = btnL;
    this.btnPause = btnPause;
    this.btnR = btnR;
    this.btnSelect = btnSelect;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.btnUtilityToggle = btnUtilityToggle;
    this.btnX = btnX;
    this.btnY = btnY;
    this.controlBar = controlBar;
    this.dpadMove = dpadMove;
    this.faceButtonsGroup = faceButtonsGroup;
    this.icFastForward = icFastForward;
    this.icPause = icPause;
    this.icUtilityToggle = icUtilityToggle;
    this.ndsScreen = ndsScreen;
    this.startSelectGroup = startSelectGroup;
    this.stickMove = stickMove;
    this.throttlePad = throttlePad;
    this.tvDiagnostics = tvDiagnostics;
    this.tvFps = tvFps;
  }

  /**
   * Returns the same root that bind received; every field's view lies under it.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes are not resolved against any
   * container and the root is left unattached.
   */
  @NonNull
  public static ActivityEmulatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false and adds the root afterwards. This way bind gets the
   * inflated root, not the parent the inflater would return when attaching. A non-null parent
   * still supplies layout params. attachToParent true needs a non-null parent because addView is
   * called on it.
   */
  @NonNull
  public static ActivityEmulatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_emulator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view throws with the root already attached to the
    // parent.
    return bind(root);
  }

  /**
   * Checks the 25 ids in field order and stops at the first absent one, so later absences are not
   * reported. Example: if btnA is found but btnB is not, id still holds R.id.btnB at the break,
   * and the message ends with the resource name of btnB.
   */
  @NonNull
  public static ActivityEmulatorBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the shared error path, which reports the last id tried.
    int id;
    // Locals declared inside the labelled block go out of scope at its end, so the error path can
    // use only id. The block is left either by the return or by a break.
    missingId: {
      id = R.id.btnA;
      // The generic lookup searches under the root, and this assignment casts the result to
      // TextView. A view with this id but of another class therefore throws ClassCastException
      // here instead of reaching the null check.
      TextView btnA = ViewBindings.findChildViewById(rootView, id);
      if (btnA == null) {
        break missingId;
      }

      id = R.id.btnB;
      TextView btnB = ViewBindings.findChildViewById(rootView, id);
      if (btnB == null) {
        break missingId;
      }

      id = R.id.btnDebugger;
      FrameLayout btnDebugger = ViewBindings.findChildViewById(rootView, id);
      if (btnDebugger == null) {
        break missingId;
      }

      id = R.id.btnFastForward;
      FrameLayout btnFastForward = ViewBindings.findChildViewById(rootView, id);
      if (btnFastForward == null) {
        break missingId;
      }

      id = R.id.btnL;
      TextView btnL = ViewBindings.findChildViewById(rootView, id);
      if (btnL == null) {
        break missingId;
      }

      id = R.id.btnPause;
      FrameLayout btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnR;
      TextView btnR = ViewBindings.findChildViewById(rootView, id);
      if (btnR == null) {
        break missingId;
      }

      id = R.id.btnSelect;
      TextView btnSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnSelect == null) {
        break missingId;
      }

      id = R.id.btnStart;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      FrameLayout btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.btnUtilityToggle;
      FrameLayout btnUtilityToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnUtilityToggle == null) {
        break missingId;
      }

      id = R.id.btnX;
      TextView btnX = ViewBindings.findChildViewById(rootView, id);
      if (btnX == null) {
        break missingId;
      }

      id = R.id.btnY;
      TextView btnY = ViewBindings.findChildViewById(rootView, id);
      if (btnY == null) {
        break missingId;
      }

      id = R.id.controlBar;
      MaterialCardView controlBar = ViewBindings.findChildViewById(rootView, id);
      if (controlBar == null) {
        break missingId;
      }

      id = R.id.dpadMove;
      VirtualDpadView dpadMove = ViewBindings.findChildViewById(rootView, id);
      if (dpadMove == null) {
        break missingId;
      }

      id = R.id.faceButtonsGroup;
      FrameLayout faceButtonsGroup = ViewBindings.findChildViewById(rootView, id);
      if (faceButtonsGroup == null) {
        break missingId;
      }

      id = R.id.icFastForward;
      ImageView icFastForward = ViewBindings.findChildViewById(rootView, id);
      if (icFastForward == null) {
        break missingId;
      }

      id = R.id.icPause;
      ImageView icPause = ViewBindings.findChildViewById(rootView, id);
      if (icPause == null) {
        break missingId;
      }

      id = R.id.icUtilityToggle;
      ImageView icUtilityToggle = ViewBindings.findChildViewById(rootView, id);
      if (icUtilityToggle == null) {
        break missingId;
      }

      id = R.id.ndsScreen;
      NdsScreenView ndsScreen = ViewBindings.findChildViewById(rootView, id);
      if (ndsScreen == null) {
        break missingId;
      }

      id = R.id.startSelectGroup;
      LinearLayout startSelectGroup = ViewBindings.findChildViewById(rootView, id);
      if (startSelectGroup == null) {
        break missingId;
      }

      id = R.id.stickMove;
      VirtualStickView stickMove = ViewBindings.findChildViewById(rootView, id);
      if (stickMove == null) {
        break missingId;
      }

      id = R.id.throttlePad;
      ThrottleGestureView throttlePad = ViewBindings.findChildViewById(rootView, id);
      if (throttlePad == null) {
        break missingId;
      }

      id = R.id.tvDiagnostics;
      TextView tvDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnostics == null) {
        break missingId;
      }

      id = R.id.tvFps;
      TextView tvFps = ViewBindings.findChildViewById(rootView, id);
      if (tvFps == null) {
        break missingId;
      }

      // Reached only when all 25 lookups returned views. The cast of the root to FrameLayout comes
      // last, so it fails only after every child lookup has run.
      return new ActivityEmulatorBinding((FrameLayout) rootView, btnA, btnB, btnDebugger,
          btnFastForward, btnL, btnPause, btnR, btnSelect, btnStart, btnStop, btnUtilityToggle,
          btnX, btnY, controlBar, dpadMove, faceButtonsGroup, icFastForward, icPause,
          icUtilityToggle, ndsScreen, startSelectGroup, stickMove, throttlePad, tvDiagnostics,
          tvFps);
    }
    // After a break, id holds the id whose lookup returned null, and getResourceName turns it into
    // its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns a partial binding, which is what lets every field carry @NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
