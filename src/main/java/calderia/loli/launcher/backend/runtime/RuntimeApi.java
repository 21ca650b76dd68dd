/*
 * Fetches the runtime manifest for the current platform, parses its files, loader target and
 * optional package, and accepts it only after a chain of checks. verifyRuntimeManifest requires a
 * signature and a matching file count. It recomputes a SHA-256 over a metadata line plus one line
 * per file and compares it with runtimeSha256. It then verifies the signature over a line binding
 * that hash to the metadata, and finally checks the package. The normalised platform id enters the
 * signing lines only when the manifest names one. Any failure throws BackendException.
 */
package calderia.loli.launcher.backend.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;
import calderia.loli.launcher.backend.security.SignatureVerifier;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.runtime.RuntimePlatform;

public final class RuntimeApi {
	private RuntimeApi() {
	}

	public static RuntimeManifest getRuntimeManifest() throws IOException {
		// The platform id is URL-encoded so reserved characters in it cannot break the query
		// string.
		String platformQuery = URLEncoder.encode(RuntimePlatform.current().id(), StandardCharsets.UTF_8);
		RuntimeManifest manifest = parseRuntimeManifest(BackendHttpClient.requestJson("/runtime/public/manifest?platform=" + platformQuery, "GET", null, null, null));
		verifyRuntimeManifest(manifest);
		return manifest;
	}

	private static RuntimeManifest parseRuntimeManifest(JsonObject object) {
		JsonArray filesArray = object.getAsJsonArray("files");
		List<RuntimeFile> files = new ArrayList<>();
		if (filesArray != null) {
			for (JsonElement element : filesArray) {
				if (element == null || !element.isJsonObject()) {
					// A non-object entry is skipped, leaving files shorter than fileCount, so the
					// count check then rejects the manifest.
					continue;
				}
				JsonObject fileObject = element.getAsJsonObject();
				JsonArray mirrorArray = fileObject.getAsJsonArray("mirrorUrls");
				List<String> mirrorUrls = new ArrayList<>();
				if (mirrorArray != null) {
					for (JsonElement mirrorElement : mirrorArray) {
						// JSON null mirrors are dropped. The kept ones stay in payload order,
						// which matters because they are joined into the file's signing line.
						if (mirrorElement != null && !mirrorElement.isJsonNull()) {
							mirrorUrls.add(mirrorElement.getAsString());
						}
					}
				}
				files.add(new RuntimeFile(
						JsonFieldReader.stringValue(fileObject, "relativePath"),
						Long.parseLong(JsonFieldReader.stringValue(fileObject, "size")),
						JsonFieldReader.stringValue(fileObject, "sha256"),
						JsonFieldReader.stringValue(fileObject, "updatedAt"),
						JsonFieldReader.stringValue(fileObject, "group"),
						JsonFieldReader.stringValue(fileObject, "downloadUrl"),
						List.copyOf(mirrorUrls)
				));
			}
		}
		String loader = JsonFieldReader.nullableStringValue(object, "loader");
		// loaderVersion is listed first and forgeVersion second for BackendConfig.firstNonBlank to
		// choose between.
		String loaderVersion = BackendConfig.firstNonBlank(
				JsonFieldReader.nullableStringValue(object, "loaderVersion"),
				JsonFieldReader.nullableStringValue(object, "forgeVersion")
		);
		LoaderRuntimeTarget runtimeTarget = LoaderRuntimeTarget.parse(
				JsonFieldReader.stringValue(object, "minecraftVersion"),
				loader,
				loaderVersion,
				JsonFieldReader.stringValue(object, "installedVersionId")
		);
		JsonElement runtimePackageElement = object.get("runtimePackage");
		// A missing or non-object runtimePackage becomes null, which verifyRuntimePackage treats
		// as having no package to check.
		RuntimePackage runtimePackage = runtimePackageElement == null || !runtimePackageElement.isJsonObject()
				? null
				: parseRuntimePackage(runtimePackageElement.getAsJsonObject());
		// Minecraft version, loader id, loader version and installed version id are stored as
		// LoaderRuntimeTarget produced them, not as raw JSON, and these stored values are what the
		// signing lines hash. Platform, in contrast, is stored raw and normalised only when lines
		// are built.
		return new RuntimeManifest(
				JsonFieldReader.stringValue(object, "runtimeId"),
				runtimeTarget.minecraftVersion(),
				runtimeTarget.loader().id(),
				runtimeTarget.loaderVersion(),
				runtimeTarget.installedVersionId(),
				JsonFieldReader.nullableStringValue(object, "platform"),
				JsonFieldReader.stringValue(object, "generatedAt"),
				Integer.parseInt(JsonFieldReader.stringValue(object, "fileCount")),
				JsonFieldReader.stringValue(object, "runtimeSha256"),
				JsonFieldReader.nullableStringValue(object, "signature"),
				runtimePackage,
				List.copyOf(files)
		);
	}

	private static void verifyRuntimeManifest(RuntimeManifest manifest) {
		if (manifest.signature() == null || manifest.signature().isBlank()) {
			throw new BackendException("Runtime manifest signature is missing.");
		}
		if (manifest.fileCount() != manifest.files().size()) {
			throw new BackendException("Runtime manifest file count does not match payload.");
		}
		String expectedRuntimeSha = SignatureVerifier.createSha256Hex(SignatureVerifier.joinSigningLines(
				buildRuntimeSigningLines(manifest)
		));
		if (!expectedRuntimeSha.equalsIgnoreCase(manifest.runtimeSha256())) {
			throw new BackendException("Runtime manifest integrity check failed.");
		}
		SignatureVerifier.verifySignature(
				buildRuntimeSignatureLine(manifest),
				manifest.signature(),
				"Runtime manifest signature is invalid."
		);
		// The package is checked last because it is compared against runtimeSha256, which is
		// authenticated only once the manifest signature above has passed.
		verifyRuntimePackage(manifest);
	}

	private static RuntimePackage parseRuntimePackage(JsonObject object) {
		if (object == null) {
			return null;
		}
		return new RuntimePackage(
				JsonFieldReader.stringValue(object, "format"),
				Long.parseLong(JsonFieldReader.stringValue(object, "size")),
				JsonFieldReader.stringValue(object, "sha256"),
				JsonFieldReader.stringValue(object, "runtimeSha256"),
				JsonFieldReader.stringValue(object, "downloadUrl"),
				JsonFieldReader.nullableStringValue(object, "signature")
		);
	}

	private static void verifyRuntimePackage(RuntimeManifest manifest) {
		RuntimePackage runtimePackage = manifest.runtimePackage();
		if (runtimePackage == null) {
			return;
		}
		if (!"zip".equalsIgnoreCase(runtimePackage.format())) {
			throw new BackendException("Runtime package format is unsupported.");
		}
		// The package must name the same runtimeSha256 as the already verified manifest, which
		// ties the archive to this file list.
		if (!manifest.runtimeSha256().equalsIgnoreCase(runtimePackage.runtimeSha256())) {
			throw new BackendException("Runtime package does not match the runtime manifest.");
		}
		if (runtimePackage.signature() == null || runtimePackage.signature().isBlank()) {
			throw new BackendException("Runtime package signature is missing.");
		}
		// The package signature covers the runtime id, the normalised platform and every package
		// field, so a changed download URL or size fails here.
		SignatureVerifier.verifySignature(
				SignatureVerifier.buildSigningLine(
						"runtime-package",
						manifest.runtimeId(),
						normalizePlatformId(manifest.platform()),
						runtimePackage.format(),
						runtimePackage.size(),
						runtimePackage.sha256(),
						runtimePackage.runtimeSha256(),
						runtimePackage.downloadUrl()
				),
				runtimePackage.signature(),
				"Runtime package signature is invalid."
		);
	}

	// The platform is only part of the signed data when the manifest names one.
	private static List<String> buildRuntimeSigningLines(RuntimeManifest manifest) {
		List<String> lines = new ArrayList<>();
		String platform = normalizePlatformId(manifest.platform());
		if (platform == null) {
			lines.add(SignatureVerifier.buildSigningLine(
					"runtime-meta",
					manifest.runtimeId(),
					manifest.minecraftVersion(),
					manifest.loader(),
					manifest.loaderVersion(),
					manifest.installedVersionId()
			));
		} else {
			lines.add(SignatureVerifier.buildSigningLine(
					"runtime-meta",
					manifest.runtimeId(),
					manifest.minecraftVersion(),
					manifest.loader(),
					manifest.loaderVersion(),
					manifest.installedVersionId(),
					platform
			));
		}
		for (RuntimeFile file : manifest.files()) {
			// Mirrors are joined with newlines, so ["a","b"] hashes as "a\nb" and an empty list as
			// an empty string; their order is part of the hash.
			lines.add(SignatureVerifier.buildSigningLine(
					"runtime-file",
					file.relativePath(),
					file.sha256(),
					file.size(),
					file.group(),
					file.downloadUrl(),
					String.join("\n", file.mirrorUrls())
			));
		}
		return lines;
	}

	/**
	 * Same fields as the platform-less form, with the normalised platform inserted just before
	 * fileCount when the manifest names one.
	 */
	private static String buildRuntimeSignatureLine(RuntimeManifest manifest) {
		String platform = normalizePlatformId(manifest.platform());
		if (platform == null) {
			return SignatureVerifier.buildSigningLine(
					"runtime",
					manifest.runtimeSha256(),
					manifest.generatedAt(),
					manifest.runtimeId(),
					manifest.minecraftVersion(),
					manifest.loader(),
					manifest.loaderVersion(),
					manifest.installedVersionId(),
					manifest.fileCount()
			);
		}
		return SignatureVerifier.buildSigningLine(
				"runtime",
				manifest.runtimeSha256(),
				manifest.generatedAt(),
				manifest.runtimeId(),
				manifest.minecraftVersion(),
				manifest.loader(),
				manifest.loaderVersion(),
				manifest.installedVersionId(),
				platform,
				manifest.fileCount()
		);
	}

	/**
	 * Null or blank gives null, which the line builders use to pick the platform-less form.
	 * Otherwise the id is trimmed and lower-cased with Locale.ROOT, so " Windows " becomes
	 * "windows".
	 */
	private static String normalizePlatformId(String platform) {
		return platform == null || platform.isBlank() ? null : platform.trim().toLowerCase(Locale.ROOT);
	}
}
