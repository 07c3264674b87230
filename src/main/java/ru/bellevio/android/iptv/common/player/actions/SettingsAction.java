/*
 * Finds both callback interfaces through EventBus.findListener and builds the controls from their
 * current values. The scale slider maps 0..150 to 50..200 percent. The aspect-ratio and clock
 * choices use radio ids of ordinal + 1, mapped back by subtracting 1. The brightness slider maps
 * 0..99 to 0.01..1.0. Each change the user makes goes straight to a callback, so OK only closes
 * the dialog and nothing waits for a confirm.
 */
package ru.bellevio.android.iptv.common.player.actions;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.AppUtils;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.EventBus;

/**
 * The player's video settings: zoom, aspect ratio and clock of the channel playing, and the
 * screen's brightness. Each change applies at once through the callbacks the player registers.
 */
public class SettingsAction extends DialogFragment {

    /**
     * Scale percentages; the slider's progress is the percentage minus MIN_SCALE.
     */
    private static final int MIN_SCALE = 50;
    private static final int MAX_SCALE = 200;

    /**
     * The channel's video settings and the clock, as the player keeps them.
     */
    public interface Callback {
        int getScale();

        void setScale(int scale);

        PlayerSettings.AspectRatio getAspectRatio();

        void setAspectRatio(@NonNull PlayerSettings.AspectRatio aspectRatio);

        @NonNull
        AppPreferences.ClockMode getClockMode();

        void setClockMode(@NonNull AppPreferences.ClockMode mode);
    }

    /**
     * The screen's brightness.
     */
    public interface ScreenEvent {
        void setBrightness(float brightness);

        boolean isCasting();

        float getScreenBrightness();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both lookups must find a listener, as the results are used without a null check.
        Callback callback = (Callback) EventBus.findListener(this, Callback.class);
        ScreenEvent screen = (ScreenEvent) EventBus.findListener(this, ScreenEvent.class);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_video_settings, null);

        TextView scaleValue = view.findViewById(R.id.settings_scale_value);
        SeekBar scale = view.findViewById(R.id.settings_scale);
        // A scale of 100 gives progress 50 on a slider whose maximum is 150.
        scale.setMax(MAX_SCALE - MIN_SCALE);
        scale.setProgress(callback.getScale() - MIN_SCALE);
        scaleValue.setText(AppUtils.formatPercent(callback.getScale()));
        scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags call setScale; setProgress from code, as after a ratio change,
                // does not feed back into the callback.
                if (fromUser) {
                    callback.setScale(progress + MIN_SCALE);
                    scaleValue.setText(AppUtils.formatPercent(progress + MIN_SCALE));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        RadioGroup ratios = view.findViewById(R.id.settings_aspect_ratio);
        for (PlayerSettings.AspectRatio ratio : PlayerSettings.AspectRatio.values())
            addChoice(ratios, ratio.ordinal(), ratio.getLabel(requireContext()), ratio == callback.getAspectRatio());
        // The listener is set after the buttons are added, so checking the current ratio in
        // addChoice does not call setAspectRatio.
        ratios.setOnCheckedChangeListener((group, id) -> {
            // Subtracting 1 turns the radio id back into the enum ordinal that addChoice offset.
            callback.setAspectRatio(PlayerSettings.AspectRatio.values()[id - 1]);
            // The scale is read back after the ratio is set, so the slider shows the scale the
            // callback holds then.
            scale.setProgress(callback.getScale() - MIN_SCALE);
            scaleValue.setText(AppUtils.formatPercent(callback.getScale()));
        });

        RadioGroup clocks = view.findViewById(R.id.settings_clock);
        // clock_modes must hold one label for each ClockMode, in enum order.
        String[] clockLabels = getResources().getStringArray(R.array.clock_modes);
        for (AppPreferences.ClockMode mode : AppPreferences.ClockMode.values())
            addChoice(clocks, mode.ordinal(), clockLabels[mode.ordinal()], mode == callback.getClockMode());
        // As with the ratios, the listener comes after the initial check, and id - 1 is the
        // ClockMode ordinal.
        clocks.setOnCheckedChangeListener((group, id) -> callback.setClockMode(AppPreferences.ClockMode.values()[id - 1]));

        SeekBar brightness = view.findViewById(R.id.settings_brightness);
        // Progress 0..99 stands for brightness 0.01..1.0, so the slider never sets 0.
        brightness.setMax(99);
        // A brightness of 0.5 gives round(50) - 1 = 49; progress 49 gives back (49 + 1) / 100 =
        // 0.5.
        brightness.setProgress(Math.round(screen.getScreenBrightness() * 100) - 1);
        // The slider is disabled while casting.
        brightness.setEnabled(!screen.isCasting());
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    screen.setBrightness((progress + 1) / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.video_settings)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private static void addChoice(RadioGroup group, int id, String label, boolean checked) {
        RadioButton button = new RadioButton(group.getContext());
        // Ids start at 1: a view id of 0 would read as none.
        button.setId(id + 1);
        button.setText(label);
        group.addView(button);
        if (checked)
            group.check(id + 1);
    }
}
