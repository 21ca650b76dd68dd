/*
 * Pairs a managed file's relative path with its recorded optional key.
 */
package calderia.loli.launcher.update.modpack;

record OptionalFileState(String relativePath, String optionalKey) {
}
