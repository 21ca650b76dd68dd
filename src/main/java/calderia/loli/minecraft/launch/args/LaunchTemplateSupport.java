package calderia.loli.minecraft.launch.args;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import calderia.loli.launcher.debug.LaunchDebugSupport;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.AuthlibInjectorManager;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.utils.Conditional;
import calderia.loli.utils.exceptions.LaunchException;

final class LaunchTemplateSupport {
    private LaunchTemplateSupport() {}

    /**
     * The command before interpolation: java, memory, the version's and the user's JVM arguments
     * (one -cp ${classpath}, added when the version has none), the debug switches, the
     * authlib-injector agent for YGGDRASIL accounts, the log configuration, the main class as its
     * own token, then the game arguments. Window size, fullscreen and demo are appended when the
     * features ask for them and the version's arguments do not carry them.
     */
    static List<String> buildTemplate(LaunchOptions options, Profile profile, Account account, Map<String, Boolean> features) throws LaunchException {
        List<String> command = new ArrayList<>();
        command.add(resolveJavaExecutable(options, profile));

        List<String> jvmArguments = new ArrayList<>(memoryArguments(options));
        if (profile.version.javaArguments() == null) {
            // Legacy versions (minecraftArguments only) leave the natives path to the launcher.
            jvmArguments.add("-Djava.library.path=${natives_directory}");
        }
        jvmArguments.addAll(LaunchJvmArgumentSupport.resolveJvmArguments(options, profile, features));
        if (!jvmArguments.contains("-cp") && !jvmArguments.contains("-classpath")) {
            jvmArguments.add("-cp");
            jvmArguments.add("${classpath}");
        }
        jvmArguments = new ArrayList<>(LaunchJvmNormalizationSupport.normalize(jvmArguments));
        LaunchDebugSupport.applyDebugJvmArguments(jvmArguments);
        command.addAll(jvmArguments);

        if (account.userType() == Account.UserType.YGGDRASIL) {
            try {
                command.add(AuthlibInjectorManager.buildJavaAgentArgument());
            } catch (RuntimeException e) {
                throw new LaunchException(e.getMessage(), e);
            }
        }
        if (profile.version.logging() != null && profile.version.logging().argument() != null
                && !LaunchParameterSupport.resolveLogConfigurationPath(profile).isBlank()) {
            command.add(profile.version.logging().argument());
        }

        String mainClass = profile.version.mainClass();
        if (mainClass == null || mainClass.isBlank()) {
            throw new LaunchException("Minecraft version " + profile.version.id() + " has no main class.");
        }
        command.add(mainClass);
        command.addAll(gameArguments(options, profile, features));
        return command;
    }

    /**
     * The enabled runtime, else the collection's recommendation for the version's Java (8 when
     * the version does not say), else the launcher's own JVM.
     */
    private static String resolveJavaExecutable(LaunchOptions options, Profile profile) throws LaunchException {
        JavaRuntime runtime = options.javaRuntime == null ? null : options.javaRuntime.getIfEnabled();
        if (runtime == null) {
            runtime = JavaRuntime.Collection.getRecommended(profile.version.javaVersion() > 0 ? profile.version.javaVersion() : 8, null);
        }
        if (runtime == null) {
            throw new LaunchException("No Java runtime is available to start Minecraft.");
        }
        return runtime.executable().getAbsolutePath();
    }

    /**
     * The chosen range, or the recommended one while the setting is off. -Xms only when its
     * minimum is above 0.
     */
    private static List<String> memoryArguments(LaunchOptions options) {
        MemoryRange range = options.memoryRange == null ? null : options.memoryRange.getIfEnabled();
        if (range == null) {
            range = MemoryRange.recommendMemoryRange();
        }
        List<String> arguments = new ArrayList<>();
        if (range.minimum() > 0) {
            arguments.add("-Xms" + range.minimum() + "m");
        }
        if (range.maximum() > 0) {
            arguments.add("-Xmx" + range.maximum() + "m");
        }
        return arguments;
    }

    private static List<String> gameArguments(LaunchOptions options, Profile profile, Map<String, Boolean> features) {
        List<String> arguments = new ArrayList<>(profile.version.gameArguments().stream()
                .filter(argument -> argument.check(features))
                .map(Conditional::value)
                .filter(Objects::nonNull)
                .toList());

        if (Boolean.TRUE.equals(features.get("has_custom_resolution")) && !arguments.contains("--width")) {
            arguments.addAll(List.of("--width", "${resolution_width}", "--height", "${resolution_height}"));
        }
        if (options.windowSize != null && options.windowSize.fullscreen() && !arguments.contains("--fullscreen")) {
            arguments.add("--fullscreen");
        }
        if (Boolean.TRUE.equals(features.get("is_demo_user")) && !arguments.contains("--demo")) {
            arguments.add("--demo");
        }
        return arguments;
    }
}
