/*
 * Runtime manifest file entry that can list its download URLs as one ordered list.
 */
package calderia.loli.launcher.backend.runtime;

import java.util.ArrayList;
import java.util.List;

public record RuntimeFile(
		String relativePath,
		long size,
		String sha256,
		String updatedAt,
		String group,
		String downloadUrl,
		List<String> mirrorUrls
) {
	/**
	 * The primary URL comes first, then mirrors, skipping null, blank and repeated ones: "u1" with
	 * mirrors ["u1", "", "u2"] gives ["u1", "u2"]. The result is unmodifiable and may be empty.
	 */
	public List<String> downloadUrls() {
		List<String> urls = new ArrayList<>();
		if (downloadUrl != null && !downloadUrl.isBlank()) {
			urls.add(downloadUrl);
		}
		if (mirrorUrls != null) {
			for (String mirrorUrl : mirrorUrls) {
				if (mirrorUrl == null || mirrorUrl.isBlank() || urls.contains(mirrorUrl)) {
					continue;
				}
				urls.add(mirrorUrl);
			}
		}
		return List.copyOf(urls);
	}
}
