package calderia.loli.utils;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The operating system, word size and separators of a JVM. {@link #current} describes the running
 * one; other instances come from an inspected Java runtime.
 */
public record Platform(
		OperatingSystem operatingSystem,
		Architecture architecture,
		String fileSeparator,
		String pathSeparator,
		String lineSeparator,
		Charset encoding
) {
	public static final Platform current = new Platform(
			OperatingSystem.infer(System.getProperty("os.name")),
			Architecture.infer(System.getProperty("sun.arch.data.model"), System.getProperty("os.arch")),
			System.getProperty("file.separator"),
			System.getProperty("path.separator"),
			System.lineSeparator(),
			inferEncoding(System.getProperty("sun.jnu.encoding"))
	);

	/**
	 * An unknown or missing charset name gives the default charset.
	 */
	public static Charset inferEncoding(String name) {
		try {
			return name == null || name.isBlank() ? Charset.defaultCharset() : Charset.forName(name.trim());
		} catch (Exception e) {
			return Charset.defaultCharset();
		}
	}

	public enum OperatingSystem {
		WINDOWS, LINUX, MACOS, UNKNOWN;

		public static OperatingSystem infer(String osName) {
			String name = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
			if (name.contains("mac") || name.contains("darwin")) return MACOS;
			if (name.contains("win")) return WINDOWS;
			if (name.contains("linux")) return LINUX;
			return UNKNOWN;
		}
	}

	public enum Architecture {
		BIT32(32), BIT64(64), UNKNOWN(0);

		private final int bits;

		Architecture(int bits) {
			this.bits = bits;
		}

		public int bits() {
			return bits;
		}

		/**
		 * The data model ("32"/"64") wins; without it the os.arch name decides.
		 */
		public static Architecture infer(String dataModel, String osArch) {
			if ("64".equals(dataModel == null ? null : dataModel.trim())) return BIT64;
			if ("32".equals(dataModel == null ? null : dataModel.trim())) return BIT32;
			String arch = osArch == null ? "" : osArch.toLowerCase(Locale.ROOT);
			if (arch.contains("64")) return BIT64;
			if (arch.matches("x86|i[3-6]86|arm|armv7.*|ppc")) return BIT32;
			return UNKNOWN;
		}
	}
}
