/*
 * Resolves the launcher's per-user folders once, when the object is first used, choosing roaming
 * and local base folders by operating system. Settings and game data go under the roaming root,
 * and cache and runtime go under the local root. Each base falls back to the current directory on
 * an unknown system or any exception.
 */
package calderia.loli.launcher.files

import java.io.File

import calderia.loli.utils.Platform

object LauncherDirectories {
    private val directoryName = "WLauncher"
    /**
     * Only Linux uses this lowercased name, as in ~/.config/wlauncher.
     */
    private val linuxDirectoryName = directoryName.lowercase()
    
    @JvmField val roamingDataRoot = try {
        when (Platform.current.operatingSystem()) {
            // If AppData is unset, getenv returns null and File(null) throws NullPointerException,
            // so the catch yields ".".
            Platform.OperatingSystem.WINDOWS -> File(System.getenv("AppData"))
            Platform.OperatingSystem.MACOS -> File(System.getProperty("user.home"), "Library/Application Support")
            Platform.OperatingSystem.LINUX -> File(System.getProperty("user.home"), ".config")
            else -> File(".")
        }
    } catch (e: Exception) {
        File(".")
    }
    
    @JvmField val localDataRoot = try {
        when (Platform.current.operatingSystem()) {
            // Tries LocalAppData, then AppData, then the current directory.
            Platform.OperatingSystem.WINDOWS -> File(System.getenv("LocalAppData") ?: System.getenv("AppData") ?: ".")
            // On macOS both bases are the same folder, so launcherRoot and localLauncherRoot
            // coincide.
            Platform.OperatingSystem.MACOS -> File(System.getProperty("user.home"), "Library/Application Support")
            Platform.OperatingSystem.LINUX -> File(System.getProperty("user.home"), ".local/share")
            else -> File(".")
        }
    } catch (e: Exception) {
        File(".")
    }
    
    /**
     * This must stay below roamingDataRoot, since properties initialize in declaration order.
     */
    @JvmField val launcherRoot = try {
        when (Platform.current.operatingSystem()) {
            Platform.OperatingSystem.WINDOWS, Platform.OperatingSystem.MACOS -> File(roamingDataRoot, directoryName)
            Platform.OperatingSystem.LINUX -> File(roamingDataRoot, linuxDirectoryName)
            else -> File(".")
        }
    } catch (e: Exception) {
        File(".")
    }
    
    @JvmField val localLauncherRoot = try {
        when (Platform.current.operatingSystem()) {
            Platform.OperatingSystem.WINDOWS, Platform.OperatingSystem.MACOS -> File(localDataRoot, directoryName)
            Platform.OperatingSystem.LINUX -> File(localDataRoot, linuxDirectoryName)
            else -> File(".")
        }
    } catch (e: Exception) {
        File(".")
    }
    
    @JvmField val gameDataRoot = File(launcherRoot, "game data")
    @JvmField val sharedDataRoot = File(launcherRoot, "shared data")
    
    @JvmField val cacheRoot = File(localLauncherRoot, "cache")
    @JvmField val downloadCacheRoot = File(cacheRoot, "downloads")
    @JvmField val runtimeRoot = File(localLauncherRoot, "runtime")
    
    @JvmField val workingRoot = sharedDataRoot
    /**
     * Resolves to <launcherRoot>/shared data/config.nbt.
     */
    @JvmField val config = File(workingRoot, "config.nbt")
    @JvmField val configBackup = File(workingRoot, "config.bak.nbt")
    @JvmField val configRecovery = File(workingRoot, "config.recovery.nbt")
}
