/*
 * Content drawn inside a window frame at the given client size.
 */
package calderia.loli.ui.launcher.shell;

import javafx.scene.Parent;

public interface ShellContent {
    Parent render(int width, int height, boolean redraw);
}
