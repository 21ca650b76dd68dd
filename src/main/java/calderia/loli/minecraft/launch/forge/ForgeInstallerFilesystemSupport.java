package calderia.loli.minecraft.launch.forge;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.files.AtomicFileSupport;

/**
 * Directory and profile-file preparation the loader installers expect.
 */
public final class ForgeInstallerFilesystemSupport {
    private ForgeInstallerFilesystemSupport() {
    }

    /**
     * Creates the standard, versions, libraries and temp download roots.
     */
    public static void prepareDirectories() throws Exception {
        Files.createDirectories(FileSettings.standardRoot.toPath());
        Files.createDirectories(FileSettings.versionsRoot.toPath());
        Files.createDirectories(new File(FileSettings.standardRoot, "libraries").toPath());
        Files.createDirectories(FileSettings.downloadTempRoot.toPath());
    }

    /**
     * The Forge and NeoForge installers refuse a client target without launcher_profiles.json, and
     * add their own profile to it. An existing file is left as it is; otherwise one profile named
     * after the launcher, pointing at the Minecraft version, is written.
     */
    public static void ensureLauncherProfileForInstaller(File root, Gson gson, String launcherName, String minecraftVersion) throws Exception {
        File profilesFile = new File(root, "launcher_profiles.json");
        if (profilesFile.isFile() && profilesFile.length() > 0) {
            return;
        }
        Files.createDirectories(root.toPath());

        JsonObject profile = new JsonObject();
        profile.addProperty("name", launcherName);
        profile.addProperty("type", "custom");
        profile.addProperty("lastVersionId", minecraftVersion);
        JsonObject profiles = new JsonObject();
        profiles.add(launcherName, profile);
        JsonObject document = new JsonObject();
        document.add("profiles", profiles);
        document.addProperty("selectedProfile", launcherName);
        document.addProperty("version", 3);

        AtomicFileSupport.writeString(profilesFile.toPath(), gson.toJson(document), StandardCharsets.UTF_8);
    }
}
