/*
 * Holds the inputs for one runtime snapshot export: the output directory, the loader target and
 * the platform. The compact constructor throws NullPointerException, naming the field, when any of
 * the three is null.
 */
package calderia.loli.minecraft.launch.runtime.export;

import java.io.File;
import java.util.Objects;

import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.runtime.RuntimePlatform;

record RuntimeSnapshotExportRequest(
        File outputRoot,
        LoaderRuntimeTarget runtimeTarget,
        RuntimePlatform platform
) {
    RuntimeSnapshotExportRequest {
        Objects.requireNonNull(outputRoot, "outputRoot");
        Objects.requireNonNull(runtimeTarget, "runtimeTarget");
        Objects.requireNonNull(platform, "platform");
    }
}
