/*
 * Builds the memory allocation block: a slider from 1024 MB to memoryUpperBound, starting at
 * memoryValue, with end labels and a readout. The slider listener snaps every move to the 256 MB
 * step. It then writes the chosen amount into the options as an enabled MemoryRange, updates the
 * readout and launch summary, and persists the config. The readout is set once directly, because
 * the listener only fires on later changes.
 */
package calderia.loli.ui.launcher.settings.section;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.ui.launcher.settings.SettingsOptionsHelper;
import calderia.loli.ui.launcher.settings.view.SettingsView;

public final class SettingsMemorySection {
    private final SettingsView.Host host;

    private static final double SLIDER_PREF_WIDTH = 500.0;

    private static final double SLIDER_MAX_WIDTH = 620.0;

    public SettingsMemorySection(SettingsView.Host host) {
        this.host = host;
    }

    public VBox build(LaunchOptions options) {
        long memoryMax = SettingsOptionsHelper.memoryUpperBound();
        long memoryCurrent = SettingsOptionsHelper.memoryValue(options, memoryMax);

        VBox section = host.uiKit().sectionLayout();
        Label hint = host.uiKit().sectionLabel(host.tr("ui.settings.memory.title"));
        Label valueLabel = host.uiKit().paragraph("");

        Slider slider = new Slider(SettingsOptionsHelper.MEMORY_MIN_MB, memoryMax, memoryCurrent);
        slider.setBlockIncrement(SettingsOptionsHelper.MEMORY_STEP_MB);
        slider.setSnapToTicks(true);
        slider.setShowTickMarks(false);
        slider.setShowTickLabels(false);
        slider.getStyleClass().add("laurel-memory-slider");
        slider.setPrefWidth(SLIDER_PREF_WIDTH);
        slider.setMinWidth(360);
        slider.setMaxWidth(SLIDER_MAX_WIDTH);
        slider.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Example: dragging to 3000 gives 3000/256 ≈ 11.72 steps, so 3072 is selected.
            long selected = SettingsOptionsHelper.roundToStep(newValue.longValue(), SettingsOptionsHelper.MEMORY_STEP_MB);
            // Snap to the step; the corrected value comes back through this listener.
            if (Math.abs(slider.getValue() - selected) > 0.000001) {
                // Setting the snapped value fires this listener again; that second pass finds no
                // difference and does the storing, so each snap produces a single save.
                slider.setValue(selected);
                return;
            }
            // Marks the range enabled so the selection counts as the user's choice. This code
            // persists on every settled value, including each step while dragging.
            options.memoryRange.set(MemoryRange.of(selected));
            options.memoryRange.enabled = true;
            valueLabel.setText(host.tr("ui.settings.memory.allocated", selected, MemoryRange.totalMemory));
            host.refreshLaunchSummary();
            host.persistLauncherConfigAsync();
        });
        // The constructor's initial value does not fire the listener, so the readout is filled
        // here with the same format.
        valueLabel.setText(host.tr("ui.settings.memory.allocated", memoryCurrent, MemoryRange.totalMemory));

        section.getChildren().addAll(hint, slider, memoryScale(slider, memoryMax), valueLabel);
        return section;
    }

    private HBox memoryScale(Slider slider, long memoryMax) {
        Label minMemoryLabel = host.uiKit().secondaryLabel(SettingsOptionsHelper.MEMORY_MIN_MB + " MB");
        Label maxMemoryLabel = host.uiKit().secondaryLabel(memoryMax + " MB");
        Region memorySpacer = new Region();
        HBox scale = new HBox(minMemoryLabel, memorySpacer, maxMemoryLabel);
        scale.setAlignment(Pos.CENTER_LEFT);
        scale.setMaxWidth(Double.MAX_VALUE);
        // Binding the row width to the slider keeps the minimum and maximum labels lined up under
        // the slider's ends, with the growing spacer pushing them apart.
        scale.prefWidthProperty().bind(slider.widthProperty());
        HBox.setHgrow(memorySpacer, Priority.ALWAYS);
        return scale;
    }
}
