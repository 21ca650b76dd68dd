/*
 * Fetches the current launcher release, parses it with its four optional platform artifacts, and
 * accepts it only after two checks. The client rebuilds a SHA-256 over a release line and one line
 * per artifact and compares it with releaseSha256. It then verifies the signature over a line
 * holding just that hash. Each failed check throws BackendException.
 */
package calderia.loli.launcher.backend.release;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;
import calderia.loli.launcher.backend.security.SignatureVerifier;

public final class ReleaseApi {
	private ReleaseApi() {
	}

	public static LauncherRelease getCurrentLauncherRelease() throws IOException {
		LauncherRelease release = parseLauncherRelease(BackendHttpClient.requestJson(
				"/launcher-releases/public/current",
				"GET",
				null,
				null,
				null
		));
		verifyLauncherRelease(release);
		return release;
	}

	private static LauncherRelease parseLauncherRelease(JsonObject object) {
		return new LauncherRelease(
				JsonFieldReader.stringValue(object, "id"),
				JsonFieldReader.stringValue(object, "version"),
				JsonFieldReader.nullableStringValue(object, "notes"),
				JsonFieldReader.stringValue(object, "updatedAt"),
				JsonFieldReader.booleanValue(object, "current"),
				JsonFieldReader.nullableStringValue(object, "releaseSha256"),
				JsonFieldReader.nullableStringValue(object, "signature"),
				parseLauncherArtifact(object, "launcherJar"),
				parseLauncherArtifact(object, "windowsArtifact"),
				parseLauncherArtifact(object, "linuxArtifact"),
				parseLauncherArtifact(object, "macosArtifact")
		);
	}

	private static LauncherArtifact parseLauncherArtifact(JsonObject parent, String key) {
		JsonElement element = parent == null ? null : parent.get(key);
		// A missing key or JSON null means the release has no such artifact; any other non-object
		// value is rejected instead of ignored.
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (!element.isJsonObject()) {
			throw new BackendException("Launcher artifact field is invalid: " + key);
		}
		return parseLauncherArtifact(element.getAsJsonObject());
	}

	private static LauncherArtifact parseLauncherArtifact(JsonObject object) {
		if (object == null || object.isJsonNull()) {
			return null;
		}
		// size arrives as a string and is parsed here, so a non-numeric value throws
		// NumberFormatException.
		return new LauncherArtifact(
				JsonFieldReader.stringValue(object, "name"),
				JsonFieldReader.stringValue(object, "relativePath"),
				JsonFieldReader.stringValue(object, "downloadUrl"),
				Long.parseLong(JsonFieldReader.stringValue(object, "size")),
				JsonFieldReader.nullableStringValue(object, "sha256"),
				JsonFieldReader.nullableStringValue(object, "extension"),
				JsonFieldReader.stringValue(object, "updatedAt")
		);
	}

	static void verifyLauncherRelease(LauncherRelease release) {
		if (release.releaseSha256() == null || release.releaseSha256().isBlank()) {
			throw new BackendException("Launcher release signature data is missing.");
		}
		if (release.signature() == null || release.signature().isBlank()) {
			throw new BackendException("Launcher release signature is missing.");
		}
		// The presence checks come first, so matchesAnyCoverage can call equalsIgnoreCase on
		// releaseSha256 without a null check.
		if (!matchesAnyCoverage(release)) {
			throw new BackendException("Launcher release integrity check failed.");
		}
		// The signed line holds only the hash, so every other field is authenticated solely
		// through the coverage match above.
		SignatureVerifier.verifySignature(
				SignatureVerifier.buildSigningLine("release", release.releaseSha256()),
				release.signature(),
				"Launcher release signature is invalid."
		);
	}

	// Accepts a hash covering all platform artifacts, or one covering only the jar and Windows
	// artifacts when the release has no Linux or macOS artifact that it would leave unchecked.
	private static boolean matchesAnyCoverage(LauncherRelease release) {
		return release.releaseSha256().equalsIgnoreCase(releaseSha256(release, true))
				|| release.linuxArtifact() == null && release.macosArtifact() == null
				&& release.releaseSha256().equalsIgnoreCase(releaseSha256(release, false));
	}

	private static String releaseSha256(LauncherRelease release, boolean includeAllPlatforms) {
		// Lines are release metadata, then the jar, then Windows, then Linux and macOS when
		// includeAllPlatforms is true. With both of those null, the full form still adds two lines
		// of empty fields, so the two forms hash differently.
		List<String> lines = new ArrayList<>(List.of(
				SignatureVerifier.buildSigningLine(
						"release",
						release.id(),
						release.version(),
						release.notes(),
						release.updatedAt(),
						release.current()
				),
				buildReleaseFileSigningLine("launcherJar", release.launcherJar()),
				buildReleaseFileSigningLine("windowsArtifact", release.windowsArtifact())
		));
		if (includeAllPlatforms) {
			lines.add(buildReleaseFileSigningLine("linuxArtifact", release.linuxArtifact()));
			lines.add(buildReleaseFileSigningLine("macosArtifact", release.macosArtifact()));
		}
		return SignatureVerifier.createSha256Hex(SignatureVerifier.joinSigningLines(lines));
	}

	/**
	 * A null artifact still yields a line: the scope followed by seven empty strings. An absent
	 * artifact therefore keeps its place and field count in the hashed text, and its size appears
	 * as an empty string rather than 0.
	 */
	private static String buildReleaseFileSigningLine(String scope, LauncherArtifact file) {
		return SignatureVerifier.buildSigningLine(
				scope,
				file == null ? "" : file.name(),
				file == null ? "" : file.relativePath(),
				file == null ? "" : file.downloadUrl(),
				file == null ? "" : file.size(),
				file == null ? "" : file.sha256(),
				file == null ? "" : file.extension(),
				file == null ? "" : file.updatedAt()
		);
	}
}
