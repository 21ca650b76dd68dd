/*
 * Saved snapshot of an installed runtime: identifiers, hash, validation version and per-file
 * records.
 */
package calderia.loli.minecraft.launch.runtime;

import java.util.Map;

record LocalRuntimeState(String runtimeId, String installedVersionId, String runtimeSha256, int validationVersion,
                         Map<String, LocalRuntimeFileState> files) {}
