/*
 * Fetches the public modpack manifest, turns its JSON into ModpackManifest records and rejects it
 * unless it passes integrity and signature checks. getModpackManifest parses first and then
 * verifies. Verification recomputes a SHA-256 over one signing line per policy and per file and
 * compares it with the sent manifestSha256. It then checks the signature over a line that binds
 * that hash to generatedAt and fileCount. Any failed check throws BackendException, so a caller
 * only receives a manifest that passed every check.
 */
package calderia.loli.launcher.backend.modpack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;
import calderia.loli.launcher.backend.security.SignatureVerifier;

public final class ModpackApi {
	private ModpackApi() {
	}

	public static ModpackManifest getModpackManifest() throws IOException {
		// No manifest is returned before verifyModpackManifest succeeds; a non-numeric size or
		// fileCount makes Long.parseLong or Integer.parseInt throw NumberFormatException during
		// parsing.
		ModpackManifest manifest = parseModpackManifest(BackendHttpClient.requestJson("/modpack/public/manifest", "GET", null, null, null));
		verifyModpackManifest(manifest);
		return manifest;
	}

	private static ModpackManifest parseModpackManifest(JsonObject object) {
		JsonArray policiesArray = object.getAsJsonArray("policies");
		List<ModpackSyncPolicy> policies = new ArrayList<>();
		if (policiesArray != null) {
			for (JsonElement element : policiesArray) {
				// Policy entries that are not JSON objects are dropped here, so they are also left
				// out of the recomputed hash.
				if (element == null || !element.isJsonObject()) {
					continue;
				}
				JsonObject policyObject = element.getAsJsonObject();
				policies.add(new ModpackSyncPolicy(
						JsonFieldReader.stringValue(policyObject, "label"),
						JsonFieldReader.stringValue(policyObject, "relativePath"),
						JsonFieldReader.stringValue(policyObject, "mode"),
						JsonFieldReader.nullableStringValue(policyObject, "description")
				));
			}
		}
		JsonArray filesArray = object.getAsJsonArray("files");
		List<ModpackFile> files = new ArrayList<>();
		if (filesArray != null) {
			for (JsonElement element : filesArray) {
				// A skipped entry leaves files shorter than fileCount, so verifyModpackManifest
				// then rejects the manifest on the count check.
				if (element == null || !element.isJsonObject()) {
					continue;
				}
				JsonObject fileObject = element.getAsJsonObject();
				String relativePath = JsonFieldReader.stringValue(fileObject, "relativePath");
				// The syncMode stored here, whether sent or inferred from the path, is the value
				// later fed into the file's signing line, so the server's hash must be built over
				// the same resolved mode.
				files.add(new ModpackFile(
						relativePath,
						Long.parseLong(JsonFieldReader.stringValue(fileObject, "size")),
						JsonFieldReader.stringValue(fileObject, "sha256"),
						JsonFieldReader.stringValue(fileObject, "updatedAt"),
						JsonFieldReader.stringValue(fileObject, "bucket"),
						BackendConfig.firstNonBlank(
								JsonFieldReader.nullableStringValue(fileObject, "syncMode"),
								inferLegacySyncMode(relativePath)
						),
						JsonFieldReader.nullableStringValue(fileObject, "optionalKey"),
						JsonFieldReader.booleanValue(fileObject, "disabledByDefault"),
						JsonFieldReader.stringValue(fileObject, "downloadUrl")
				));
			}
		}
		// Both lists are copied into unmodifiable lists, so the signing lines are built from
		// exactly the parsed entries in their payload order.
		return new ModpackManifest(
				JsonFieldReader.stringValue(object, "generatedAt"),
				Integer.parseInt(JsonFieldReader.stringValue(object, "fileCount")),
				JsonFieldReader.stringValue(object, "manifestSha256"),
				JsonFieldReader.nullableStringValue(object, "signature"),
				List.copyOf(policies),
				List.copyOf(files)
		);
	}

	private static void verifyModpackManifest(ModpackManifest manifest) {
		if (manifest.signature() == null || manifest.signature().isBlank()) {
			throw new BackendException("Modpack manifest signature is missing.");
		}
		if (manifest.fileCount() != manifest.files().size()) {
			throw new BackendException("Modpack manifest file count does not match payload.");
		}
		// Line order is all policies, then all files, each in payload order, so reordering entries
		// changes the hash.
		String expectedManifestSha = SignatureVerifier.createSha256Hex(SignatureVerifier.joinSigningLines(
				buildModpackSigningLines(manifest)
		));
		if (!expectedManifestSha.equalsIgnoreCase(manifest.manifestSha256())) {
			throw new BackendException("Modpack manifest integrity check failed.");
		}
		// The signature covers only the hash plus generatedAt and fileCount; policies and files
		// are bound to it through the hash check just above, which has to pass first.
		SignatureVerifier.verifySignature(
				SignatureVerifier.buildSigningLine(
						"modpack",
						manifest.manifestSha256(),
						manifest.generatedAt(),
						manifest.fileCount()
				),
				manifest.signature(),
				"Modpack manifest signature is invalid."
		);
	}

	private static List<String> buildModpackSigningLines(ModpackManifest manifest) {
		List<String> lines = new ArrayList<>();
		for (ModpackSyncPolicy policy : manifest.policies()) {
			lines.add(SignatureVerifier.buildSigningLine(
					"policy",
					policy.relativePath(),
					policy.mode(),
					policy.label(),
					policy.description()
			));
		}
		for (ModpackFile file : manifest.files()) {
			lines.add(SignatureVerifier.buildSigningLine(
					"file",
					file.relativePath(),
					file.sha256(),
					file.size(),
					file.bucket(),
					file.syncMode(),
					file.optionalKey(),
					file.disabledByDefault(),
					file.downloadUrl()
			));
		}
		return lines;
	}

	/**
	 * Maps a path by its top folder after turning backslashes into slashes: "mods\a.jar" gives
	 * SYNC, "config/b.toml" gives SEED_ONCE, and "saves/x" or a null path gives IGNORE. Matching
	 * is case-sensitive, so "Mods/a.jar" gives IGNORE.
	 */
	private static String inferLegacySyncMode(String relativePath) {
		String normalized = relativePath == null ? "" : relativePath.replace('\\', '/');
		if (normalized.startsWith("mods/")) {
			return "SYNC";
		}
		if (normalized.startsWith("config/") || normalized.startsWith("defaultconfigs/")
				|| normalized.startsWith("resourcepacks/") || normalized.startsWith("shaderpacks/")) {
			return "SEED_ONCE";
		}
		return "IGNORE";
	}
}
