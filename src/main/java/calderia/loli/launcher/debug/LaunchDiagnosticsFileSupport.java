/*
 * Builds an ordered, named map of the files a Forge or NeoForge launch most depends on, for the
 * diagnostics report, and formats a single file as indented lines giving its path, whether it is a
 * regular file, its size and its SHA-256. Paths come from the current loader runtime target and
 * from the installed version's library list. A library that cannot be resolved is simply absent
 * from the map. LinkedHashMap keeps insertion order, so the report lists files as they were added.
 */
package calderia.loli.launcher.debug;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.client.version.Library;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.launch.args.LaunchArguments;
import calderia.loli.minecraft.launch.loader.GameLoader;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeInstaller;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.neoforge.NeoForgeMinecraftArtifactSupport;
import calderia.loli.utils.Conditional;
import calderia.loli.utils.files.FileHashSupport;

final class LaunchDiagnosticsFileSupport {
    private LaunchDiagnosticsFileSupport() {
    }

    static Map<String, File> criticalFiles(LaunchArguments arguments) {
        Map<String, File> files = new LinkedHashMap<>();
        // The profile's version id is used when present, otherwise the target's installed id.
        // runtimeTarget is always the current target, so vanilla and NeoForge paths come from it
        // even when the profile names another version.
        String installedVersionId = arguments.profile != null && arguments.profile.version != null
            ? arguments.profile.version.id()
            : LoaderRuntimeInstaller.currentTarget().installedVersionId();
        LoaderRuntimeTarget runtimeTarget = LoaderRuntimeInstaller.currentTarget();

        // 只列出关键文件，而不是把整个加载器依赖树全部展开。
        files.put("vanillaVersionJson", new File(new File(FileSettings.versionsRoot, runtimeTarget.minecraftVersion()), runtimeTarget.minecraftVersion() + ".json"));
        files.put("vanillaClientJar", new File(new File(FileSettings.versionsRoot, runtimeTarget.minecraftVersion()), runtimeTarget.minecraftVersion() + ".jar"));
        files.put("installedVersionJson", new File(new File(FileSettings.versionsRoot, installedVersionId), installedVersionId + ".json"));
        appendLibrary(files, installedVersionId, "securejarhandler", "cpw.mods", "securejarhandler", null);
        appendLibrary(files, installedVersionId, "bootstraplauncher", "cpw.mods", "bootstraplauncher", null);
        appendLibrary(files, installedVersionId, "modlauncher", "cpw.mods", "modlauncher", null);

        // For any other loader the map holds at most the two vanilla files, the installed json and
        // the three cpw.mods libraries.
        if (runtimeTarget.loader() == GameLoader.FORGE) {
            appendLibrary(files, installedVersionId, "fmlloader", "net.minecraftforge", "fmlloader", null);
            appendLibrary(files, installedVersionId, "forgeClient", "net.minecraftforge", "forge", "client");
        } else if (runtimeTarget.loader() == GameLoader.NEOFORGE) {
            appendLibrary(files, installedVersionId, "fmlLoader", "net.neoforged.fancymodloader", "loader", null);
            files.put("neoForgeClient", neoForgeArtifact(runtimeTarget, "client"));
            files.put("neoForgeUniversal", neoForgeArtifact(runtimeTarget, "universal"));
            files.put("neoForgeMinecraftModule", new File(new File(FileSettings.versionsRoot, installedVersionId), "minecraft-" + runtimeTarget.minecraftVersion() + ".jar"));
            files.put("legacyNeoForgeVersionAlias", new File(new File(FileSettings.versionsRoot, installedVersionId), installedVersionId + ".jar"));
            // List order decides the labels: element 0 is recorded as SRG and element 1 as extra.
            // A list with fewer than two elements records neither.
            List<File> minecraftClientArtifacts = NeoForgeMinecraftArtifactSupport.requiredClientLibraries(runtimeTarget);
            // 至少有两份客户端基础模块时，才分别记录 SRG 与 extra 两项。
            if (minecraftClientArtifacts.size() >= 2) {
                files.put("neoForgeMinecraftClientSrg", minecraftClientArtifacts.get(0));
                files.put("neoForgeMinecraftClientExtra", minecraftClientArtifacts.get(1));
            }
            appendLibrary(files, installedVersionId, "earlyDisplay", "net.neoforged.fancymodloader", "earlydisplay", null);
        }
        return files;
    }

    private static File neoForgeArtifact(LoaderRuntimeTarget runtimeTarget, String classifier) {
        String loaderVersion = runtimeTarget.loaderVersion();
        // With loader version 21.1.0 and classifier "client", this gives
        // <standardRoot>/libraries/net/neoforged/neoforge/21.1.0/neoforge-21.1.0-client.jar.
        // java.io.File accepts the embedded '/' on every platform.
        return new File(
            new File(new File(new File(new File(FileSettings.standardRoot, "libraries"), "net"), "neoforged"), "neoforge/" + loaderVersion),
            "neoforge-" + loaderVersion + "-" + classifier + ".jar"
        );
    }

    private static void appendLibrary(
        Map<String, File> files,
        String installedVersionId,
        String label,
        String groupId,
        String artifactId,
        String classifier
    ) {
        try {
            // The installed version is looked up again for each label, once per appendLibrary
            // call.
            Version version = Version.of(installedVersionId);
            for (Conditional<Library> conditional : version.libraries()) {
                Library library = conditional.value();
                if (library == null || library.name() == null || library.downloadPath() == null) {
                    continue;
                }

                boolean sameGroup = groupId.equalsIgnoreCase(library.name().groupID());
                boolean sameArtifact = artifactId.equalsIgnoreCase(library.name().artifactID());
                // A null classifier only matches libraries that have no classifier. The plain
                // forge lookup therefore cannot pick up the "client" jar, which is requested
                // separately. All three comparisons ignore case.
                boolean sameClassifier = classifier == null
                    ? library.name().classifier() == null
                    : classifier.equalsIgnoreCase(library.name().classifier());

                if (sameGroup && sameArtifact && sameClassifier) {
                    files.put(
                        label,
                        new File(
                            new File(FileSettings.standardRoot, "libraries"),
                            library.downloadPath().replace('/', File.separatorChar)
                        )
                    );
                    // The first matching library wins, and any later entry with the same
                    // coordinates is ignored.
                    return;
                }
            }
        } catch (Exception ignored) {
            // 诊断文件采集失败时不应反向影响启动流程，该项直接不记录。
        }
    }

    static void appendFileDetails(List<String> lines, String name, File file) {
        lines.add(name + ":");
        lines.add("  path=" + file.getAbsolutePath());
        // isFile is used here too, so a directory reports exists=false and gets no size or hash.
        lines.add("  exists=" + file.isFile());
        if (file.isFile()) {
            lines.add("  size=" + file.length());
            // The file is read in full to hash it each time details are appended. A hashing
            // failure becomes "error:" plus the exception class instead of propagating.
            lines.add("  sha256=" + LaunchDiagnosticsValueSupport.safe(sha256(file)));
        }
    }

    private static String sha256(File file) {
        try {
            return FileHashSupport.sha256(file.toPath());
        } catch (Exception exception) {
            return "error:" + exception.getClass().getSimpleName();
        }
    }
}
