/*
 * Names where a loader runtime installation came from, each with a fixed id string that is stored
 * in saved state.
 */
package calderia.loli.minecraft.launch.loader;

public enum RuntimeInstallationSource {
    BACKEND_RUNTIME_SNAPSHOT("backend-runtime-snapshot"),
    LOCAL_INSTALLER("local-installer");

    private final String id;

    RuntimeInstallationSource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
