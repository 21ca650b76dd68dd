/*
 * Keeps one given server at the head of the game's servers.dat list. ensureServerEntry first
 * clears leftover numbered temp files, restoring servers.dat from the newest one when it is
 * missing. It then loads the NBT root, either plain or gzip, rebuilds the "servers" list with the
 * requested entry first, and writes it back through a temp file and an atomic replace. Read and
 * write failures are logged rather than thrown. An unreadable file is backed up and replaced by a
 * list holding only the requested server.
 */
package calderia.loli.minecraft.launch;

import dev.dewy.nbt.Nbt;
import dev.dewy.nbt.tags.collection.CompoundTag;
import dev.dewy.nbt.tags.collection.ListTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import calderia.loli.utils.annotations.StaticClass;
import calderia.loli.utils.files.AtomicFileSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@StaticClass
public final class ServerListManager {
    private static final Logger logger = LogManager.getLogger(ServerListManager.class);
    /**
     * One shared Nbt instance does all reading and writing for the static methods below.
     */
    private static final Nbt nbt = new Nbt();

    private static final String SERVER_LIST_FILE = "servers.dat";
    /**
     * Matches names such as servers42.dat but not servers.dat itself, since at least one digit is
     * needed. It also does not match the servers.dat.tmp name that saveRootTag uses.
     */
    private static final Pattern LEFTOVER_TEMP_FILE_PATTERN = Pattern.compile("^servers\\d+\\.dat$");

    private ServerListManager() {
    }

    public static void ensureServerEntry(File gameDirectory, String serverName, String serverAddress) {
        Objects.requireNonNull(gameDirectory, "gameDirectory");

        // Runs before the blank check, so leftovers are handled even when no server is configured.
        cleanupTemporaryServerListFiles(gameDirectory);

        // A blank name or address leaves servers.dat as it is, apart from the cleanup above.
        if (serverName == null || serverName.isBlank() || serverAddress == null || serverAddress.isBlank()) {
            return;
        }

        File serverListFile = new File(gameDirectory, SERVER_LIST_FILE);
        CompoundTag rootTag = loadRootTag(serverListFile);
        // A root with no "servers" list starts from an empty one. Any other root tags are kept and
        // written back unchanged.
        ListTag<CompoundTag> servers = rootTag.containsList("servers") ? rootTag.getList("servers") : new ListTag<>();
        rootTag.put("servers", normalizeServerEntries(servers, serverName, serverAddress));

        saveRootTag(serverListFile, rootTag);
    }

    /**
     * Safe to call on its own with a null directory, which does nothing. The work is done only
     * when at least one leftover temp file exists beside servers.dat.
     */
    public static void cleanupTemporaryServerListFiles(File gameDirectory) {
        if (gameDirectory == null) {
            return;
        }

        File serverListFile = new File(gameDirectory, SERVER_LIST_FILE);
        File parent = serverListFile.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return;
        }

        // listFiles returns null when the directory can't be read. That case is treated the same
        // as finding no leftovers.
        File[] leftovers = parent.listFiles(file -> file.isFile() && LEFTOVER_TEMP_FILE_PATTERN.matcher(file.getName()).matches());
        if (leftovers == null || leftovers.length == 0) {
            return;
        }

        // Must run before the deletion loop, because recovery copies from the files that the loop
        // then removes.
        recoverServerListIfMissing(serverListFile, leftovers);

        int deleted = 0;
        for (File leftover : leftovers) {
            try {
                // Only files that were actually removed are counted. A file deleted meanwhile by
                // something else returns false and is not counted.
                if (Files.deleteIfExists(leftover.toPath())) {
                    deleted++;
                }
            } catch (Exception e) {
                logger.debug("Failed to delete leftover server list temp file {}", leftover.getAbsolutePath(), e);
            }
        }

        if (deleted > 0) {
            logger.info("Removed {} leftover server list temp file(s) from {}", deleted, parent.getAbsolutePath());
        }
    }

    /**
     * Acts only when servers.dat is absent, so an existing list is never overwritten by a temp
     * file.
     */
    private static void recoverServerListIfMissing(File serverListFile, File[] leftovers) {
        if (serverListFile.exists()) {
            return;
        }

        // Picks the leftover with the latest modification time. For example, if servers1.dat is
        // older than servers7.dat, servers7.dat is copied.
        Arrays.stream(leftovers)
                .max(Comparator.comparingLong(File::lastModified))
                .ifPresent(newestLeftover -> {
                    try {
                        Files.copy(newestLeftover.toPath(), serverListFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        logger.info("Recovered missing {} from leftover temp file {}", serverListFile.getAbsolutePath(), newestLeftover.getName());
                    } catch (Exception e) {
                        logger.warn("Failed to recover {} from {}", serverListFile.getAbsolutePath(), newestLeftover.getAbsolutePath(), e);
                    }
                });
    }

    /**
     * Builds a new list with the requested server first, followed by every other non-null entry in
     * its original order. Existing entries that match by address or name collapse into a single
     * entry.
     */
    private static ListTag<CompoundTag> normalizeServerEntries(
            ListTag<CompoundTag> servers,
            String serverName,
            String serverAddress) {
        CompoundTag defaultServer = null;
        List<CompoundTag> preservedServers = new ArrayList<>();

        for (CompoundTag serverTag : servers.getValue()) {
            if (serverTag == null) {
                continue;
            }
            // The first matching entry is kept, along with its extra tags, and takes the new name
            // and address. Any later match is skipped, so duplicates disappear from the saved
            // list.
            if (isSameServer(serverTag, serverName, serverAddress)) {
                if (defaultServer == null) {
                    defaultServer = serverTag;
                    defaultServer.putString("name", serverName);
                    defaultServer.putString("ip", serverAddress);
                }
                continue;
            }
            preservedServers.add(serverTag);
        }

        ListTag<CompoundTag> updatedServers = new ListTag<>();
        // Without a match, a fresh entry is created, so the requested server is always at index 0.
        updatedServers.add(defaultServer == null ? createServerEntry(serverName, serverAddress) : defaultServer);
        preservedServers.forEach(updatedServers::add);
        return updatedServers;
    }

    /**
     * A null name or ip tag counts as empty. A match on either field is enough. For example,
     * "Lobby" at "host.test:25565" matches an entry " lobby " at "other.test".
     */
    private static boolean isSameServer(CompoundTag serverTag, String serverName, String serverAddress) {
        String existingName = serverTag.getString("name") != null ? serverTag.getString("name").getValue() : "";
        String existingAddress = serverTag.getString("ip") != null ? serverTag.getString("ip").getValue() : "";

        return normalizeAddress(serverAddress).equals(normalizeAddress(existingAddress))
                || normalizeName(serverName).equals(normalizeName(existingName));
    }

    /**
     * New entries carry acceptTextures as byte 0 along with name and ip.
     */
    private static CompoundTag createServerEntry(String serverName, String serverAddress) {
        CompoundTag serverTag = new CompoundTag();
        serverTag.putString("name", serverName);
        serverTag.putString("ip", serverAddress);
        serverTag.putByte("acceptTextures", (byte) 0);
        return serverTag;
    }

    /**
     * A missing file yields an empty root, so the first save creates servers.dat from scratch.
     */
    private static CompoundTag loadRootTag(File serverListFile) {
        if (!serverListFile.exists()) {
            return new CompoundTag();
        }

        try {
            return readRootTag(serverListFile);
        } catch (Exception e) {
            logger.warn("Failed to load {}. Creating a repaired copy of the server list.",
                    serverListFile.getAbsolutePath(), e);
            // Before the damaged file is overwritten by the later save, it is copied to
            // servers.dat.corrupt.bak, replacing any earlier backup.
            backupCorruptedFile(serverListFile);
            return new CompoundTag();
        }
    }

    /**
     * Tries plain NBT first, then the same bytes as gzip. If both fail, the first error is thrown
     * with the gzip error attached as suppressed.
     */
    private static CompoundTag readRootTag(File serverListFile) throws Exception {
        try (DataInputStream input = new DataInputStream(Files.newInputStream(serverListFile.toPath()))) {
            return nbt.fromStream(input);
        } catch (Exception uncompressedFailure) {
            try (InputStream raw = Files.newInputStream(serverListFile.toPath());
                 DataInputStream input = new DataInputStream(new GZIPInputStream(raw))) {
                logger.info("Loaded legacy gzip-compressed server list {}. It will be rewritten in vanilla format.",
                        serverListFile.getAbsolutePath());
                return nbt.fromStream(input);
            } catch (Exception gzipFailure) {
                uncompressedFailure.addSuppressed(gzipFailure);
                throw uncompressedFailure;
            }
        }
    }

    private static void backupCorruptedFile(File serverListFile) {
        try {
            // The backup sits beside the original, with ".corrupt.bak" appended to its name.
            File backupFile = new File(serverListFile.getParentFile(), serverListFile.getName() + ".corrupt.bak");
            Files.copy(serverListFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception backupException) {
            logger.warn("Failed to backup corrupted server list {}", serverListFile.getAbsolutePath(), backupException);
        }
    }

    /**
     * Writes servers.dat.tmp in full, then swaps it into place with AtomicFileSupport.replace. On
     * any failure the temp file is deleted and a warning is logged, so the caller continues.
     */
    private static void saveRootTag(File serverListFile, CompoundTag rootTag) {
        File parent = serverListFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        File tempFile = new File(parent, serverListFile.getName() + ".tmp");
        try {
            writeRootTag(rootTag, tempFile);
            AtomicFileSupport.replace(tempFile.toPath(), serverListFile.toPath());
        } catch (Exception e) {
            try {
                Files.deleteIfExists(tempFile.toPath());
            } catch (Exception cleanupFailure) {
                // Ignore temporary file cleanup failure.
            }
            logger.warn("Failed to save default server entry to {}", serverListFile.getAbsolutePath(), e);
        }
    }

    private static void writeRootTag(CompoundTag rootTag, File outputFile) throws Exception {
        // Output is always plain NBT, so a list loaded from gzip is saved uncompressed.
        try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(outputFile.toPath()))) {
            nbt.toStream(rootTag, output);
        }
    }

    /**
     * Trims, lowercases and drops a trailing default port. For example, " Host.Test:25565" becomes
     * "host.test", while "host.test:25566" keeps its port.
     */
    private static String normalizeAddress(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.endsWith(":25565")) {
            normalized = normalized.substring(0, normalized.length() - ":25565".length());
        }
        return normalized;
    }

    private static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
