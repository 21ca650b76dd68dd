/*
 * Maps the detected operating system and architecture to a runtime platform id and back. from
 * picks the first constant whose operating system and architecture both equal the given platform,
 * and parse turns an id string back into a constant.
 */
package calderia.loli.minecraft.launch.runtime;

import java.util.Locale;

import calderia.loli.utils.Platform;

public enum RuntimePlatform {
    WINDOWS_X64("windows-x64", Platform.OperatingSystem.WINDOWS, Platform.Architecture.BIT64),
    WINDOWS_X86("windows-x86", Platform.OperatingSystem.WINDOWS, Platform.Architecture.BIT32),
    LINUX_X64("linux-x64", Platform.OperatingSystem.LINUX, Platform.Architecture.BIT64),
    LINUX_X86("linux-x86", Platform.OperatingSystem.LINUX, Platform.Architecture.BIT32),
    MACOS_X64("macos-x64", Platform.OperatingSystem.MACOS, Platform.Architecture.BIT64),
    UNKNOWN("unknown", Platform.OperatingSystem.UNKNOWN, Platform.Architecture.UNKNOWN);

    private final String id;
    private final Platform.OperatingSystem operatingSystem;
    private final Platform.Architecture architecture;

    RuntimePlatform(String id, Platform.OperatingSystem operatingSystem, Platform.Architecture architecture) {
        this.id = id;
        this.operatingSystem = operatingSystem;
        this.architecture = architecture;
    }

    public String id() {
        return id;
    }

    public boolean matchesCurrentSystem() {
        return matches(Platform.current);
    }

    /**
     * Both the operating system and the architecture must be equal; null never matches.
     */
    public boolean matches(Platform platform) {
        if (platform == null) {
            return false;
        }
        return this.operatingSystem == platform.operatingSystem()
                && this.architecture == platform.architecture();
    }

    public static RuntimePlatform current() {
        return from(Platform.current);
    }

    /**
     * UNKNOWN is skipped during the search and returned only as the fallback: for null, or for a
     * combination no constant covers, such as macOS on 32-bit.
     */
    public static RuntimePlatform from(Platform platform) {
        if (platform == null) {
            return UNKNOWN;
        }

        for (RuntimePlatform candidate : values()) {
            if (candidate == UNKNOWN) {
                continue;
            }
            if (candidate.matches(platform)) {
                return candidate;
            }
        }

        return UNKNOWN;
    }

    /**
     * Trims and lower-cases before comparing ids, so " Linux-X64 " gives LINUX_X64. The literal
     * unknown yields UNKNOWN, while null, blank or unrecognized text gives null rather than
     * UNKNOWN.
     */
    public static RuntimePlatform parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (RuntimePlatform platform : values()) {
            if (platform.id.equals(normalized)) {
                return platform;
            }
        }
        return null;
    }
}
