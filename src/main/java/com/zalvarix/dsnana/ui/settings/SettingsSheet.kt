/*
 * A bottom sheet that shows the user's app settings. It reads each current value from
 * AppSettingsPrefs into switches, text fields and spinners, and writes each change straight back
 * as the user edits it. The view binding exists only between onCreateView and onDestroyView.
 * Upscaler and render-scale changes are also passed to the NativeNdsEmulator instance this sheet
 * holds, while the other settings are only stored. Each spinner setup installs its listener before
 * applying the saved selection, and a local flag skips the first selection callback so that
 * restoring a value does not save it back.
 */
package com.zalvarix.dsnana.ui.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zalvarix.dsnana.core.NativeNdsEmulator
import com.zalvarix.dsnana.databinding.BottomSheetSettingsBinding
import com.zalvarix.dsnana.ui.theme.AccentPickerSheet

class SettingsSheet : BottomSheetDialogFragment() {
    /**
     * Null before onCreateView and again after onDestroyView, so views may only be touched in
     * between.
     */
    private var _binding: BottomSheetSettingsBinding? = null
    /**
     * checkNotNull throws IllegalStateException if this is read while _binding is null.
     */
    private val binding get() = checkNotNull(_binding)
    /**
     * A fresh NativeNdsEmulator is created for each sheet instance. Only the upscaler and
     * render-scale listeners call it.
     */
    val emulator = NativeNdsEmulator()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery adds the returned root to the
        // container itself.
        _binding = BottomSheetSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each switch gets its stored state before its listener is attached, so restoring the
        // state fires no callback and writes nothing back.
        binding.switchDiagnostics.isChecked = AppSettingsPrefs.isDiagnosticsOverlayEnabled(requireContext())
        binding.switchDiagnostics.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setDiagnosticsOverlayEnabled(requireContext(), isChecked)
        }

        binding.switchFloatingMiniScreen.isChecked = AppSettingsPrefs.isFloatingMiniScreenEnabled(requireContext())
        binding.switchFloatingMiniScreen.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setFloatingMiniScreenEnabled(requireContext(), isChecked)
        }

        binding.switchHideOnScreenControls.isChecked = AppSettingsPrefs.isOnScreenControlsHidden(requireContext())
        binding.switchHideOnScreenControls.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setOnScreenControlsHidden(requireContext(), isChecked)
        }

        binding.switchAutoHideControlsWithController.isChecked = AppSettingsPrefs.isAutoHideControlsWithControllerEnabled(requireContext())
        binding.switchAutoHideControlsWithController.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setAutoHideControlsWithControllerEnabled(requireContext(), isChecked)
        }

        binding.switchLiveTransport.isChecked = AppSettingsPrefs.isLiveTransportEnabled(requireContext())
        binding.switchLiveTransport.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setLiveTransportEnabled(requireContext(), isChecked)
        }

        // DNS Configuration
        binding.etPrimaryDns.setText(AppSettingsPrefs.getDsPrimaryDns(requireContext()))
        // afterTextChanged saves on every edit, so partial text is stored while the user is still
        // typing. A null Editable is stored as an empty string.
        binding.etPrimaryDns.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                AppSettingsPrefs.setDsPrimaryDns(requireContext(), s?.toString() ?: "")
            }
        })

        binding.etSecondaryDns.setText(AppSettingsPrefs.getDsSecondaryDns(requireContext()))
        binding.etSecondaryDns.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                AppSettingsPrefs.setDsSecondaryDns(requireContext(), s?.toString() ?: "")
            }
        })

        // The picker is shown on parentFragmentManager, so it is a sibling of this sheet rather
        // than a child of it.
        binding.rowAccent.setOnClickListener {
            AccentPickerSheet().show(parentFragmentManager, AccentPickerSheet.TAG)
        }

        setupMovementControlsSpinner()
        setupUpscalerSpinner()
        setupRenderScaleSpinner()
    }

    private fun setupMovementControlsSpinner() {
        val savedMode = AppSettingsPrefs.getMovementControlMode(requireContext())
        // Any stored value other than the d-pad shows index 0, which is saved as the thumbstick
        // once the user changes it.
        val savedIndex = if (savedMode == AppSettingsPrefs.MOVEMENT_CONTROL_DPAD) 1 else 0
        // Captured by the listener below; it lets the first onItemSelected call, caused by the
        // initial selection, return without saving.
        var isInitialized = false
        binding.spinnerMovementControls.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                if (!isInitialized) {
                    isInitialized = true
                    return
                }
                // Position 1 maps to the d-pad and every other position maps to the thumbstick,
                // mirroring savedIndex above.
                val selectedMode = if (position == 1) AppSettingsPrefs.MOVEMENT_CONTROL_DPAD else AppSettingsPrefs.MOVEMENT_CONTROL_THUMBSTICK
                AppSettingsPrefs.setMovementControlMode(requireContext(), selectedMode)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        // The listener is already set at this point, which is why the isInitialized guard is
        // needed. Passing false skips the selection animation.
        binding.spinnerMovementControls.setSelection(savedIndex, false)
    }

    private fun setupUpscalerSpinner() {
        val savedMethod = AppSettingsPrefs.getUpscalerMethod(requireContext())
        // Spinner positions follow this order. Any unrecognised stored name falls back to index 0,
        // for example "linear" gives 2 and "foo" gives 0.
        val savedIndex = when (savedMethod) {
            "nearest" -> 0
            "bilinear" -> 1
            "linear" -> 2
            "lanczos" -> 3
            else -> 0
        }
        var isInitialized = false
        binding.spinnerUpscalerMethod.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                if (!isInitialized) {
                    isInitialized = true
                    return
                }
                // This is the inverse of the savedIndex mapping, so saving a position and reading
                // it back returns the same index.
                val selectedMethod = when (position) {
                    0 -> "nearest"
                    1 -> "bilinear"
                    2 -> "linear"
                    3 -> "lanczos"
                    else -> "nearest"
                }
                AppSettingsPrefs.setUpscalerMethod(requireContext(), selectedMethod)
                // The preference is stored first and the running emulator is then told directly,
                // so the change applies without waiting for a restart.
                emulator.setUpscalerMethod(selectedMethod)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        binding.spinnerUpscalerMethod.setSelection(savedIndex, false)
    }

    private fun setupRenderScaleSpinner() {
        // Map 1x-4x (ints) to indices 0-3
        val savedScale = AppSettingsPrefs.getRenderScale(requireContext())
        // For example, a stored scale of 3 gives index 2. A stored 0 or 7 is clamped to index 0 or
        // 3.
        val savedIndex = (savedScale - 1).coerceIn(0, 3)
        var isInitialized = false
        binding.spinnerRenderScale.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                if (!isInitialized) {
                    isInitialized = true
                    return
                }
                // Position 2 becomes scale 3. The clamp keeps the result within 1 to 4 even if the
                // spinner has more entries.
                val selectedScale = (position + 1).coerceIn(1, 4)
                AppSettingsPrefs.setRenderScale(requireContext(), selectedScale)
                emulator.setRenderScale(selectedScale)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        binding.spinnerRenderScale.setSelection(savedIndex, false)
    }

    override fun onDestroyView() {
        // The binding is cleared before super so that the fragment holds no reference to the
        // destroyed view hierarchy.
        _binding = null
        super.onDestroyView()
    }
    companion object { const val TAG = "SettingsSheet" }
}
