/*
 * Size and modification time recorded for one installed runtime file.
 */
package calderia.loli.minecraft.launch.runtime;

record LocalRuntimeFileState(long size, long lastModified) {}
