/*
 * Immutable row for the optional-mods list, carrying display text, an icon, its state keys and an
 * enabled flag. Its copy methods return new instances rather than changing this one.
 */
package calderia.loli.ui.launcher.mods.model;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

public record OptionalModEntry(
        String entryId,
        List<String> stateKeys,
        String displayName,
        String version,
        String description,
        Image iconImage,
        boolean enabled
) {

    public OptionalModEntry withEnabled(boolean value) {
        return new OptionalModEntry(entryId, stateKeys, displayName, version, description, iconImage, value);
    }

    /**
     * Adds a state key only when it is non-blank and not already present; otherwise this same
     * instance is returned. The merged list is copied into an unmodifiable list.
     */
    public OptionalModEntry withStateKey(String value) {
        if (value == null || value.isBlank() || stateKeys.contains(value)) {
            return this;
        }
        List<String> mergedStateKeys = new ArrayList<>(stateKeys);
        mergedStateKeys.add(value);
        return new OptionalModEntry(entryId, List.copyOf(mergedStateKeys), displayName, version, description, iconImage, enabled);
    }
}
