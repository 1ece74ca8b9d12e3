/*
 * Builds a settings screen that loads each stored preference into its widget and writes it back as
 * soon as the user changes it, with no separate save step. Switches and the two DNS text fields go
 * straight through AppSettingsPrefs. The three spinners map between list positions and stored
 * values, and the upscaler and render scale choices are also pushed to this activity's
 * NativeNdsEmulator. On each spinner the listener is attached before the saved position is
 * selected, and a local flag drops the first callback so that restoring the position does not
 * write it back.
 */
package com.zalvarix.dsnana.ui.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.zalvarix.dsnana.core.NativeNdsEmulator
import com.zalvarix.dsnana.databinding.ActivitySettingsBinding
import com.zalvarix.dsnana.ui.theme.AccentPickerSheet
import com.zalvarix.dsnana.ui.theme.ThemePrefs

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Created with each activity instance; only the upscaler and render scale listeners call it.
     */
    val emulator: NativeNdsEmulator = NativeNdsEmulator()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark mode and the accent are applied before super.onCreate and inflation, so the views
        // are created with them already in place.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        ThemePrefs.applyAccent(this)
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each switch gets its stored state before its listener is attached, so loading the state
        // does not trigger a write.
        binding.switchDiagnostics.isChecked = AppSettingsPrefs.isDiagnosticsOverlayEnabled(this)
        binding.switchDiagnostics.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setDiagnosticsOverlayEnabled(this, isChecked)
        }

        binding.switchFloatingMiniScreen.isChecked = AppSettingsPrefs.isFloatingMiniScreenEnabled(this)
        binding.switchFloatingMiniScreen.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setFloatingMiniScreenEnabled(this, isChecked)
        }

        binding.switchHideOnScreenControls.isChecked = AppSettingsPrefs.isOnScreenControlsHidden(this)
        binding.switchHideOnScreenControls.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setOnScreenControlsHidden(this, isChecked)
        }

        binding.switchAutoHideControlsWithController.isChecked =
            AppSettingsPrefs.isAutoHideControlsWithControllerEnabled(this)
        binding.switchAutoHideControlsWithController.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setAutoHideControlsWithControllerEnabled(this, isChecked)
        }

        binding.switchLiveTransport.isChecked = AppSettingsPrefs.isLiveTransportEnabled(this)
        binding.switchLiveTransport.setOnCheckedChangeListener { _, isChecked ->
            AppSettingsPrefs.setLiveTransportEnabled(this, isChecked)
        }

        // The text is loaded before the watcher is added, so it is not saved straight back. After
        // that every edit saves the whole field, and the address format is not checked here. A
        // null Editable is stored as an empty string.
        binding.etPrimaryDns.setText(AppSettingsPrefs.getDsPrimaryDns(this))
        binding.etPrimaryDns.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                AppSettingsPrefs.setDsPrimaryDns(this@SettingsActivity, s?.toString() ?: "")
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        binding.etSecondaryDns.setText(AppSettingsPrefs.getDsSecondaryDns(this))
        binding.etSecondaryDns.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                AppSettingsPrefs.setDsSecondaryDns(this@SettingsActivity, s?.toString() ?: "")
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The picker is a sheet shown over this screen; the screen itself does not read the accent
        // again after onCreate.
        binding.rowAccent.setOnClickListener {
            AccentPickerSheet().show(supportFragmentManager, AccentPickerSheet.TAG)
        }

        setupMovementControlsSpinner(binding.spinnerMovementControls)
        setupUpscalerSpinner(binding.spinnerUpscalerMethod)
        setupRenderScaleSpinner(binding.spinnerRenderScale)
    }

    private fun setupMovementControlsSpinner(spinner: Spinner) {
        val currentMode = AppSettingsPrefs.getMovementControlMode(this)
        // Any saved value other than the d-pad, including an unknown one, shows as position 0. It
        // is only rewritten once the user picks an entry.
        val position = if (currentMode == AppSettingsPrefs.MOVEMENT_CONTROL_DPAD) 1 else 0

        // The first selection callback comes from the initial setup, not the user
        var hasSetupCompleted = false

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (!hasSetupCompleted) {
                    hasSetupCompleted = true
                    return
                }

                // Position 1 stores the d-pad mode and every other position stores the thumbstick
                // mode.
                val mode = if (position == 1) AppSettingsPrefs.MOVEMENT_CONTROL_DPAD else AppSettingsPrefs.MOVEMENT_CONTROL_THUMBSTICK
                AppSettingsPrefs.setMovementControlMode(this@SettingsActivity, mode)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Passing false for animate selects without animation; the callback this selection
        // produces is the one the flag drops.
        spinner.setSelection(position, false)
    }

    private fun setupUpscalerSpinner(spinner: Spinner) {
        val currentMode = AppSettingsPrefs.getUpscalerMethod(this)
        // Maps a stored name to its list index, for example "lanczos" to 3. An unknown name shows
        // as 0, the same as "nearest", and is only replaced once the user picks an entry.
        val position = when (currentMode) {
            "bilinear" -> 1
            "linear" -> 2
            "lanczos" -> 3
            "nearest" -> 0
            else -> 0
        }

        // The first selection callback comes from the initial setup, not the user
        var hasSetupCompleted = false

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!hasSetupCompleted) {
                    hasSetupCompleted = true
                    return
                }

                // Inverse of the mapping above; any index outside 1 to 3 falls back to "nearest".
                val mode = when (position) {
                    1 -> "bilinear"
                    2 -> "linear"
                    3 -> "lanczos"
                    else -> "nearest"
                }
                // The choice is saved first and then sent to the emulator, so the stored value
                // holds even if the emulator call fails.
                AppSettingsPrefs.setUpscalerMethod(this@SettingsActivity, mode)
                emulator.setUpscalerMethod(mode)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinner.setSelection(position, false)
    }

    private fun setupRenderScaleSpinner(spinner: Spinner) {
        val savedScale = AppSettingsPrefs.getRenderScale(this)
        // Stored scales 1 to 3 map to positions 0 to 2. For example a saved 2 gives position 1, a
        // saved 5 is clamped to 2, and 0 or a negative value is clamped to 0.
        val position = (savedScale - 1).coerceIn(0, 2)

        // The first selection callback comes from the initial setup, not the user
        var hasSetupCompleted = false

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!hasSetupCompleted) {
                    hasSetupCompleted = true
                    return
                }
                // Position 0 stores scale 1. The clamp keeps the saved scale within 1 to 3 even if
                // the list had more entries.
                val scale = (position + 1).coerceIn(1, 3)
                AppSettingsPrefs.setRenderScale(this@SettingsActivity, scale)
                emulator.setRenderScale(scale)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinner.setSelection(position, false)
    }

    /**
     * Up navigation just closes this screen; returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
