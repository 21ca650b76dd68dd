/*
 * Looks up a downloadable Java runtime package for the running platform. It first maps the
 * operating system and os.arch to the metadata service's names. Then it queries the service once
 * per archive type and returns a descriptor built from the first package in the first non-empty
 * answer. It throws LaunchException for unsupported platforms or when no query yields a package,
 * and IOException on an HTTP error status.
 */
package calderia.loli.minecraft.java.install;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import calderia.loli.minecraft.java.model.ManagedJavaPackageDescriptor;
import calderia.loli.net.http.HttpConnectionBuilder;
import calderia.loli.net.http.HttpRequester;
import calderia.loli.utils.JsonValueSupport;
import calderia.loli.utils.Platform;
import calderia.loli.utils.exceptions.LaunchException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves downloadable managed Java packages for the current platform.
 */
public final class ManagedJavaPackageResolver {
	/**
	 * The placeholders are filled in the order arch, feature version, OS, archive type; the query
	 * asks for a JRE without JavaFX and one result per page.
	 */
	private static final String AZUL_QUERY_TEMPLATE =
			"https://api.azul.com/metadata/v1/zulu/packages?arch=%s&java_version=%d&os=%s&archive_type=%s&javafx_bundled=false&java_package_type=jre&page_size=1";

	private ManagedJavaPackageResolver() {}

	/**
	 * Resolves metadata for the requested Java feature version.
	 *
	 * @param minimumVersion minimum Java version
	 * @return downloadable package descriptor
	 * @throws Exception when metadata lookup fails
	 */
	public static @NotNull ManagedJavaPackageDescriptor resolvePackageDescriptor(int minimumVersion) throws Exception {
		String os = resolveAzulOs();
		String arch = resolveAzulArch();
		// zip is always tried first; only Linux falls back to tar.gz when the zip query yields
		// nothing.
		List<String> archiveTypes = new ArrayList<>();
		archiveTypes.add("zip");
		if ("linux".equals(os)) {
			archiveTypes.add("tar.gz");
		}
		for (String archiveType : archiveTypes) {
			ManagedJavaPackageDescriptor descriptor = fetchPackageDescriptor(os, arch, minimumVersion, archiveType);
			if (descriptor != null) {
				return descriptor;
			}
		}
		throw new LaunchException("No managed Java package is available for " + os + " / " + arch + ".");
	}

	private static @Nullable ManagedJavaPackageDescriptor fetchPackageDescriptor(@NotNull String os,
	                                                                             @NotNull String arch,
	                                                                             int minimumVersion,
	                                                                             @NotNull String archiveType) throws Exception {
		URL url = new URL(AZUL_QUERY_TEMPLATE.formatted(arch, minimumVersion, os, archiveType));
		HttpRequester.Response response = HttpConnectionBuilder.create(url)
				.method(HttpConnectionBuilder.Method.GET)
				.header("Accept", "application/json")
				.request();
		// An error status throws instead of returning null, so one failing query ends the whole
		// lookup instead of trying the next archive type.
		if (response.code() >= 400) {
			throw new IOException("Java provider request failed with HTTP " + response.code() + ".");
		}
		JsonElement root = JsonParser.parseString(response.toString());
		JsonArray packages;
		// Either a bare array or an object holding the array under "value" is accepted; any other
		// shape returns null so the caller tries the next type.
		if (root.isJsonArray()) {
			packages = root.getAsJsonArray();
		} else if (root.isJsonObject() && root.getAsJsonObject().has("value")) {
			packages = root.getAsJsonObject().getAsJsonArray("value");
		} else {
			return null;
		}
		if (packages.isEmpty()) {
			return null;
		}
		// Only the first package is used, and missing fields become empty strings, so a missing
		// hash later skips checksum verification.
		JsonObject javaPackage = packages.get(0).getAsJsonObject();
		return new ManagedJavaPackageDescriptor(
				JsonValueSupport.stringOrEmpty(javaPackage, "name"),
				JsonValueSupport.stringOrEmpty(javaPackage, "download_url"),
				JsonValueSupport.stringOrEmpty(javaPackage, "sha256_hash"),
				archiveType
		);
	}

	private static @NotNull String resolveAzulOs() throws LaunchException {
		return switch (Platform.current.operatingSystem()) {
			case WINDOWS -> "windows";
			case LINUX -> "linux";
			case MACOS -> "macos";
			default -> throw new LaunchException("Managed Java is unsupported on this platform.");
		};
	}

	private static @NotNull String resolveAzulArch() throws LaunchException {
		// A missing os.arch property becomes an empty string, matches no branch and ends in the
		// exception.
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		// The 64-bit ARM names map to aarch64.
		if (arch.contains("aarch64") || arch.contains("arm64")) {
			return "aarch64";
		}
		// Only the 64-bit x86 names "amd64" and "x86_64" map to x86_64.
		if (arch.equals("amd64") || arch.equals("x86_64")) {
			return "x86_64";
		}
		// Besides "x86", the 32-bit names beginning i3 to i6, such as i386 or i686, map to x86.
		if (arch.equals("x86") || arch.startsWith("i3") || arch.startsWith("i4") || arch.startsWith("i5") || arch.startsWith("i6")) {
			return "x86";
		}
		throw new LaunchException("Managed Java is unsupported on architecture: " + arch);
	}
}
