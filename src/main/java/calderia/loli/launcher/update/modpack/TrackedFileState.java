/*
 * Snapshot of one managed file: relative path, SHA-256, size and modification time.
 */
package calderia.loli.launcher.update.modpack;

record TrackedFileState(String relativePath, String sha256, long size, long lastModifiedMillis) {
}
