/*
 * Builds the full game command line once, at construction, from launch options, a profile and an
 * account. Feature flags decide which conditional template entries and libraries are used. A
 * parameter map, extended with the classpath, natives directory and log configuration path, is
 * substituted into each template argument. The debug flag is read from the finished command line,
 * and a diagnostics file can be attached later.
 */
package calderia.loli.minecraft.launch.args;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import calderia.loli.launcher.debug.LaunchDebugSupport;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.utils.exceptions.LaunchException;

public final class LaunchArguments {
    public final LaunchOptions options;
    public final Profile profile;
    public final Account account;
    private final MinecraftDirectory directory;
    public final List<String> commandline;
    private final boolean debugEnabled;
    /**
     * Set only through the setter after construction. It stays null until then.
     */
    private File diagnosticsFile;

    public LaunchArguments(LaunchOptions options, Profile profile, Account account) throws LaunchException {
        this.options = Objects.requireNonNull(options);
        this.profile = Objects.requireNonNull(profile);
        this.account = Objects.requireNonNull(account);
        // The directory must be resolved before generateCommandline, which passes it into the
        // parameter map.
        this.directory = LaunchDirectorySupport.resolveDirectory(options);

        this.commandline = generateCommandline();
        // Computed from the finished arguments, so it reflects whatever the template and
        // parameters produced.
        this.debugEnabled = LaunchDebugSupport.isEnabled(commandline);
    }

    private List<String> generateCommandline() throws LaunchException {
        // The same feature map drives both the template conditions and library selection, so the
        // two stay consistent.
        Map<String, Boolean> features = LaunchFeatureSupport.resolveFeatures(options);
        List<String> template = new ArrayList<>(LaunchTemplateSupport.buildTemplate(options, profile, account, features));
        Map<String, String> parameters = LaunchParameterSupport.buildParameters(options, profile, account, directory);

        // These puts replace any same-named keys from buildParameters. The natives call prepares a
        // directory for the version id as a side effect.
        parameters.put("classpath", LaunchClasspathSupport.buildClasspath(profile, features));
        parameters.put("natives_directory", LaunchRuntimeSupport.prepareNativesDirectory(profile.version.id()).getAbsolutePath());
        parameters.put("path", LaunchParameterSupport.resolveLogConfigurationPath(profile));

        // Arguments that become blank after substitution are dropped. Stream.toList returns an
        // unmodifiable list.
        return template.stream()
                .map(argument -> LaunchArgumentInterpolationSupport.applyParameters(argument, parameters))
                .filter(argument -> !argument.isBlank())
                .toList();
    }

    public MinecraftDirectory getDirectory() {
        return directory;
    }

    public boolean debugEnabled() {
        return debugEnabled;
    }

    public Optional<File> diagnosticsFile() {
        return Optional.ofNullable(diagnosticsFile);
    }

    public void diagnosticsFile(File diagnosticsFile) {
        this.diagnosticsFile = diagnosticsFile;
    }
}
