package calderia.loli.net.download;

import java.net.URL;

/**
 * A remote file with its expected size and checksum.
 */
public record RemoteFileInfo(URL url, long size, String checksum) {}
