/*
 * Picks the game directory, either the enabled custom one from the options or one at the standard
 * root, and creates it on disk.
 */
package calderia.loli.minecraft.launch.args;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.launch.options.LaunchOptions;

final class LaunchDirectorySupport {
    private LaunchDirectorySupport() {}

    static MinecraftDirectory resolveDirectory(LaunchOptions options) {
        MinecraftDirectory directory = options.gameDir != null
                ? options.gameDir.getIfEnabled(() -> new MinecraftDirectory(FileSettings.standardRoot))
                : new MinecraftDirectory(FileSettings.standardRoot);
        // The mkdirs result is ignored, so an existing directory is not an error.
        directory.root.mkdirs();
        return directory;
    }
}
