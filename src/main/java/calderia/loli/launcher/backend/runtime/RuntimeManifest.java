/*
 * Parsed runtime manifest whose loader and platform strings can be turned back into typed values.
 */
package calderia.loli.launcher.backend.runtime;

import java.util.List;

import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.runtime.RuntimePlatform;

public record RuntimeManifest(
		String runtimeId,
		String minecraftVersion,
		String loader,
		String loaderVersion,
		String installedVersionId,
		String platform,
		String generatedAt,
		int fileCount,
		String runtimeSha256,
		String signature,
		RuntimePackage runtimePackage,
		List<RuntimeFile> files
) {
	/**
	 * Parses the stored strings anew on each call rather than caching a target.
	 */
	public LoaderRuntimeTarget runtimeTarget() {
		return LoaderRuntimeTarget.parse(minecraftVersion, loader, loaderVersion, installedVersionId);
	}

	/**
	 * When RuntimePlatform.parse yields null, UNKNOWN is returned instead, so this method does not
	 * return null.
	 */
	public RuntimePlatform runtimePlatform() {
		RuntimePlatform parsed = RuntimePlatform.parse(platform);
		return parsed == null ? RuntimePlatform.UNKNOWN : parsed;
	}
}
