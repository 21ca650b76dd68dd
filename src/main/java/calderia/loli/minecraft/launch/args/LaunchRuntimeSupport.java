package calderia.loli.minecraft.launch.args;

import java.io.File;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.exceptions.LaunchException;

final class LaunchRuntimeSupport {
    private LaunchRuntimeSupport() {}

    /**
     * versions/&lt;id&gt;/natives, created when missing. Modern versions ship their natives as class
     * path jars, so the folder only has to exist for ${natives_directory}.
     */
    static File prepareNativesDirectory(String versionId) throws LaunchException {
        File nativesDirectory = new File(new File(FileSettings.versionsRoot, versionId), "natives");
        if (!nativesDirectory.isDirectory() && !nativesDirectory.mkdirs()) {
            throw new LaunchException("Failed to create natives directory: " + nativesDirectory.getAbsolutePath());
        }
        return nativesDirectory;
    }
}
