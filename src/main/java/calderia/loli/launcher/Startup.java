/*
 * Entry point that hands the command-line arguments unchanged to LauncherBootstrap.main.
 */
package calderia.loli.launcher;

import calderia.loli.launcher.app.LauncherBootstrap;

public final class Startup {
    private Startup() {
    }

    public static void main(String... args) {
        LauncherBootstrap.main(args);
    }
}
