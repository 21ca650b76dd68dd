package calderia.loli.ui.launcher.callbacks;

import calderia.loli.ui.launcher.components.LauncherUiKit;

/** Supplies the shared launcher UI kit. */
@FunctionalInterface
public interface UiKitProvider {
    /** Returns the UI kit used by launcher-owned controls. */
    LauncherUiKit uiKit();
}
