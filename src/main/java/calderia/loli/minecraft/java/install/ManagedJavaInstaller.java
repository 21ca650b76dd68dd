/*
 * Finds or installs a Java runtime whose feature version meets a minimum, which blocks until it is
 * ready. ensureRuntime first looks for a usable runtime, then waits up to 15 seconds for the
 * runtime collection search and looks again. Only then does it fetch a package descriptor and
 * download the archive into a temporary folder. It checks the hash, extracts it, moves the
 * detected home into the per-version managed folder and registers the result in
 * JavaRuntime.Collection. Because ensureRuntime is synchronized, no two callers run the lookup and
 * install steps at once.
 */
package calderia.loli.minecraft.java.install;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.java.model.ManagedJavaPackageDescriptor;
import calderia.loli.utils.exceptions.LaunchException;
import calderia.loli.utils.files.AtomicFileSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Ensures a compatible Java runtime exists before Minecraft starts.
 *
 * <p>The launcher may reuse a system-installed runtime when available.
 * If no compatible runtime can be found, the corresponding JRE is
 * downloaded automatically and installed into a managed directory.
 */
public final class ManagedJavaInstaller {
	private static final Logger logger = LogManager.getLogger(ManagedJavaInstaller.class);

	private ManagedJavaInstaller() {}

	/**
	 * Finds or installs a Java runtime compatible with the required version.
	 *
	 * <p>If a sufficient Java version is found (equal or newer than required),
	 * that runtime is returned.
	 *
	 * <p>This method blocks until the runtime is ready.
	 *
	 * @param minimumVersion minimum required Java feature version
	 * @param preferredRuntime runtime to use when it is compatible
	 * @param progressCallback callback for downloading progress
	 * @return a compatible Java runtime
	 * @throws LaunchException on errors
	 */
	public static synchronized JavaRuntime ensureRuntime(int minimumVersion, JavaRuntime preferredRuntime, Consumer<String> progressCallback) throws LaunchException {
		// A null callback becomes a no-op, so installManagedRuntime can call accept without null
		// checks.
		Consumer<String> progress = progressCallback == null ? ignored -> {} : progressCallback;
		JavaRuntime runtime;
		if ( (runtime = findCompatibleRuntime(minimumVersion, preferredRuntime)) != null ) return runtime;
		waitForRuntimeSearch();
		// The second lookup sees any runtimes the collection search found while
		// waitForRuntimeSearch was waiting.
		if ( (runtime = findCompatibleRuntime(minimumVersion, preferredRuntime)) != null ) return runtime;
		try {
			return installManagedRuntime(minimumVersion, progress);
		} catch (LaunchException launchException) {
			throw launchException;
		} catch (Exception exception) {
			throw new LaunchException("Failed to install Java " + minimumVersion + " automatically.", exception);
		}
	}

	private static JavaRuntime installManagedRuntime(int requiredVersion, Consumer<String> progressCallback) throws Exception {
		// The temp root must exist before createTempFile and createTempDirectory use it as their
		// parent.
		Files.createDirectories(FileSettings.standardRoot.toPath());
		Files.createDirectories(FileSettings.downloadTempRoot.toPath());
		Files.createDirectories(FileSettings.managedJavaRoot.toPath());
		File managedHome = resolveManagedHome(requiredVersion);
		// A managed home that already holds a compatible runtime is registered and returned with
		// no download.
		JavaRuntime existingRuntime = resolveInstalledManagedRuntime(managedHome, requiredVersion);
		if (existingRuntime != null) {
			JavaRuntime.Collection.add(existingRuntime);
			return existingRuntime;
		} else {
			ManagedJavaPackageDescriptor packageDescriptor = ManagedJavaPackageResolver.resolvePackageDescriptor(requiredVersion);
			// Download runtime
			progressCallback.accept("Downloading Java " + requiredVersion + "...");
			Path archivePath = Files.createTempFile(FileSettings.downloadTempRoot.toPath(), "java-runtime-", packageDescriptor.archiveExtension());
			Path extractedRoot = Files.createTempDirectory(FileSettings.downloadTempRoot.toPath(), "java-extract-");
			try {
				LauncherBackendClient.downloadFile(packageDescriptor.downloadUrl(), archivePath.toFile());
				// A blank hash from the metadata skips verification; a mismatch aborts before
				// extraction, and the finally block still removes both temp paths.
				if (!packageDescriptor.sha256().isBlank() && !ManagedJavaArchiveSupport.matchesSha256(archivePath, packageDescriptor.sha256())) {
					throw new IOException("Downloaded Java archive checksum mismatch.");
				}
				progressCallback.accept("Installing Java " + requiredVersion + "...");
				ManagedJavaArchiveSupport.extractArchive(archivePath, extractedRoot, packageDescriptor.archiveType());
				// The detected home is the parent of the bin folder that holds the shallowest java
				// executable, or null when there is none.
				Path detectedHome = ManagedJavaArchiveSupport.detectJavaHome(extractedRoot);
				if (detectedHome == null) {
					throw new IOException("Downloaded Java package does not contain a runnable JRE.");
				}
				Path managedHomePath = managedHome.toPath();
				// The old managed home is deleted first, so files from an earlier install do not
				// mix with the new one.
				ManagedJavaArchiveSupport.deleteRecursively(managedHomePath);
				Path parent = managedHomePath.getParent();
				if (parent != null) {
					Files.createDirectories(parent);
				}
				AtomicFileSupport.replace(detectedHome, managedHomePath);
				// Executable bits are set after the move because they apply to bin/java under the
				// managed home.
				ManagedJavaArchiveSupport.markExecutable(managedHomePath);
				JavaRuntime runtime = JavaRuntime.fromHome(managedHome);
				JavaRuntime.Collection.add(runtime);
				progressCallback.accept("Java " + requiredVersion + " is ready.");
				logger.info("Installed managed Java {} at {}", runtime.version(), runtime.executable().getAbsolutePath());
				return runtime;
			} finally {
				Files.deleteIfExists(archivePath);
				ManagedJavaArchiveSupport.deleteRecursively(extractedRoot);
			}
		}
	}

	/**
	 * The first of four candidates that passes isCompatible wins: the override, the managed home,
	 * the collection's recommendation, then the current JVM. For example, with 17 required and an
	 * override of 21, the override is returned at once.
	 */
	private static JavaRuntime findCompatibleRuntime(int requiredVersion, JavaRuntime javaOverride) {
		if (isCompatible(javaOverride, requiredVersion))
			return javaOverride;
		File managedHome = resolveManagedHome(requiredVersion);
		JavaRuntime managedRuntime = resolveInstalledManagedRuntime(managedHome, requiredVersion);
		if (managedRuntime != null)
			return managedRuntime;
		JavaRuntime runtime = JavaRuntime.Collection.getRecommended(requiredVersion, javaOverride);
		if (isCompatible(runtime, requiredVersion))
			return runtime;
		runtime = JavaRuntime.current.orElse(null);
		return isCompatible(runtime, requiredVersion)
				? runtime : null;
	}

	/**
	 * Any exception while reading the home counts as not installed, so a broken managed home leads
	 * to a fresh install that deletes and replaces it.
	 */
	private static @Nullable JavaRuntime resolveInstalledManagedRuntime(File managedHome, int requiredVersion) {
		try {
			if (!managedHome.isDirectory()) {
				return null;
			}
			JavaRuntime runtime = JavaRuntime.fromHome(managedHome);
			return isCompatible(runtime, requiredVersion) ? runtime : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Only the feature number is compared: 21 meets a requirement of 17, 8 does not.
	 */
	private static boolean isCompatible(@Nullable JavaRuntime javaRuntime, int requiredVersion) {
		return javaRuntime != null &&
				javaRuntime.version().feature() >= requiredVersion;
	}

	/**
	 * The loop starts a search when none is running and polls every 100 ms. On timeout it only
	 * logs a warning and returns, so an install can still follow. On interrupt it restores the
	 * interrupt flag and throws.
	 */
	private static void waitForRuntimeSearch() throws LaunchException {
		if (!JavaRuntime.Collection.isSearching())
			JavaRuntime.Collection.search();
		long timeoutAt = System.currentTimeMillis() + 15_000L;
		while (JavaRuntime.Collection.isSearching()) {
			if (System.currentTimeMillis() >= timeoutAt) {
				logger.warn("Java runtime search did not finish within the expected time. Continuing with managed install.");
				break;
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new LaunchException("Java runtime search interrupted.", e);
			}
		}
	}

	/**
	 * Each required version gets its own folder, for example java-17 under the managed root, even
	 * when the runtime installed there is newer.
	 */
	private static File resolveManagedHome(int requiredVersion) {
		return new File(FileSettings.managedJavaRoot, "java-" + requiredVersion);
	}
}
