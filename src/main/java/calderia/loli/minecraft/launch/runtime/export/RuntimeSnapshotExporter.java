/*
 * Command-line entry point that exports a prepared runtime snapshot. It parses "--key value"
 * arguments. It points FileSettings at --root, or loads the launcher config when no root is given.
 * It builds the target from the arguments, falling back to the launcher's current target. Without
 * --root it installs that target first. It then confirms the version is installed and pins the
 * installed loader version and id. Finally it exports to --output or a default build path and
 * prints a summary.
 */
package calderia.loli.minecraft.launch.runtime.export;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import calderia.loli.launcher.config.LauncherConfigService;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.launch.loader.GameLoader;
import calderia.loli.minecraft.launch.loader.LoaderInstallationResult;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeInstaller;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.loader.LoaderVersionLocator;
import calderia.loli.minecraft.launch.runtime.RuntimePlatform;
import calderia.loli.utils.StringValueSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RuntimeSnapshotExporter {
    private static final Logger logger = LogManager.getLogger(RuntimeSnapshotExporter.class);

    private RuntimeSnapshotExporter() {
    }

    public static void main(String... args) throws Exception {
        Map<String, String> parsedArguments = parseArguments(args);
        // This is read before configureFileSettings runs, because that call rewrites the
        // FileSettings roots that later steps depend on.
        boolean usesExplicitRoot = usesExplicitRoot(parsedArguments);
        configureFileSettings(parsedArguments);
        LoaderRuntimeTarget target = resolveRuntimeTarget(parsedArguments);
        // With --root no installation is attempted. The given directory must already contain the
        // installed version, or the check below throws.
        if (!usesExplicitRoot) {
            LoaderInstallationResult installation = LoaderRuntimeInstaller.ensureInstalled(
                    target,
                    null,
                    message -> logger.info("[runtime-export] {}", message),
                    false
            );
            target = installation.runtimeTarget();
        }

        // Either the locator must find the version, or versions/<id>/<id>.json must exist as a
        // plain file. Otherwise export stops with a hint to install or pass --root.
        LoaderVersionLocator.ResolvedVersion installedVersion = LoaderVersionLocator.findInstalledVersion(target, FileSettings.versionsRoot);
        if (installedVersion == null && !isInstalledVersionPresent(target.installedVersionId())) {
            throw new IllegalStateException("Runtime target is not installed under " + FileSettings.versionsRoot.getAbsolutePath()
                    + ". Install it first or pass --root with a prepared runtime directory.");
        }

        // When the locator found a version, its loader version and installed id replace the
        // requested ones. In the JSON-only case the target is used unchanged.
        LoaderRuntimeTarget resolvedTarget = installedVersion == null
                ? target
                : new LoaderRuntimeTarget(
                target.minecraftVersion(),
                target.loader(),
                installedVersion.loaderVersion(),
                installedVersion.installedVersionId()
        );

        RuntimePlatform platform = RuntimePlatform.current();
        File outputRoot = resolveOutputRoot(parsedArguments, resolvedTarget, platform);
        RuntimeSnapshotExportService.ExportResult result = RuntimeSnapshotExportService.export(
                new RuntimeSnapshotExportRequest(outputRoot, resolvedTarget, platform),
                logger
        );

        System.out.println("Exported " + result.fileCount()
                + " runtime files to " + result.outputRoot().getAbsolutePath()
                + " for " + result.runtimeDisplayName()
                + " [" + result.platformId() + "]");
    }

    private static boolean usesExplicitRoot(Map<String, String> arguments) {
        String explicitRoot = arguments.get("root");
        return explicitRoot != null && !explicitRoot.isBlank();
    }

    /**
     * The --root branch rebuilds every derived root from the given directory and calls init. The
     * config-loading path is skipped entirely.
     */
    private static void configureFileSettings(Map<String, String> arguments) {
        String explicitRoot = arguments.get("root");
        if (explicitRoot != null && !explicitRoot.isBlank()) {
            FileSettings.standardRoot = new File(explicitRoot);
            FileSettings.versionsRoot = new File(FileSettings.standardRoot, "versions");
            FileSettings.isolateRoot = new File(FileSettings.standardRoot, "isolate");
            FileSettings.downloadTempRoot = new File(FileSettings.standardRoot, "download_temp");
            FileSettings.managedJavaRoot = new File(FileSettings.standardRoot, "java");
            FileSettings.init();
            return;
        }

        LauncherConfigService.loadAll();
    }

    /**
     * For each field, the argument value is used when it is non-blank (trimmed). Otherwise the
     * launcher's current target supplies it, so "--loader-version" alone changes only the loader
     * version.
     */
    private static LoaderRuntimeTarget resolveRuntimeTarget(Map<String, String> arguments) {
        LoaderRuntimeTarget currentTarget = LoaderRuntimeInstaller.currentTarget();
        String minecraftVersion = StringValueSupport.firstNonBlankTrimmed(arguments.get("minecraft-version"), currentTarget.minecraftVersion());
        GameLoader loader = GameLoader.parseOrDefault(arguments.get("loader"), currentTarget.loader());
        String loaderVersion = StringValueSupport.firstNonBlankTrimmed(arguments.get("loader-version"), currentTarget.loaderVersion());
        String installedVersionId = StringValueSupport.firstNonBlankTrimmed(arguments.get("installed-version-id"), currentTarget.installedVersionId());
        return new LoaderRuntimeTarget(minecraftVersion, loader, loaderVersion, installedVersionId);
    }

    /**
     * A null or blank id counts as absent, which avoids probing a path built from an empty name.
     */
    private static boolean isInstalledVersionPresent(String installedVersionId) {
        if (installedVersionId == null || installedVersionId.isBlank()) {
            return false;
        }
        File versionJson = new File(new File(FileSettings.versionsRoot, installedVersionId), installedVersionId + ".json");
        return versionJson.isFile();
    }

    /**
     * The default is relative to the working directory:
     * build/runtime-export/<installedVersionId>/<platformId>.
     */
    private static File resolveOutputRoot(Map<String, String> arguments, LoaderRuntimeTarget runtimeTarget, RuntimePlatform platform) {
        String explicitOutput = arguments.get("output");
        if (explicitOutput != null && !explicitOutput.isBlank()) {
            return new File(explicitOutput);
        }
        return new File(new File(new File("build", "runtime-export"), runtimeTarget.installedVersionId()), platform.id());
    }

    /**
     * Tokens not starting with "--" are skipped unless consumed as a value. Keys are trimmed and
     * lowercased, and a later duplicate key overwrites an earlier one. For example, ["--Loader",
     * "forge", "x", "--root"] yields loader=forge and root="", while "x" is ignored.
     */
    private static Map<String, String> parseArguments(String[] args) {
        Map<String, String> arguments = new LinkedHashMap<>();
        if (args == null) {
            return arguments;
        }
        for (int index = 0; index < args.length; index++) {
            String argument = args[index];
            if (argument == null || !argument.startsWith("--")) {
                continue;
            }
            String key = argument.substring(2).trim().toLowerCase();
            String value = index + 1 < args.length ? args[index + 1] : "";
            // A following token that begins with "--" is treated as the next key rather than as a
            // value. The key gets an empty string and the index is not advanced, so that token is
            // parsed on the next pass.
            if (value.startsWith("--")) {
                value = "";
            } else {
                index++;
            }
            arguments.put(key, value);
        }
        return arguments;
    }
}
