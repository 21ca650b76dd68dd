package calderia.loli.utils;

import dev.dewy.nbt.tags.primitive.StringTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import calderia.loli.utils.interfaces.NbtLoader;

/**
 * UI texts of one language, read from the class-path file assets/lang/<language>.properties
 * (UTF-8). Values take positional placeholders {0}, {1}, ... filled by get(key, args).
 */
public final class Translation {
	private static final String LANGUAGE_PATH = "assets/lang/%s.properties";

	/**
	 * The active language; null until init.
	 */
	public static Translation instance = null;

	/**
	 * Stores the language code. load throws on a missing tag or language file, so the caller falls
	 * back to init("ru").
	 */
	public static final NbtLoader<Translation, StringTag> loader = new NbtLoader<>() {
		@Override
		public Translation load(StringTag tag) {
			init(Objects.requireNonNull(tag, "No language stored").getValue());
			return instance;
		}

		@Override
		public StringTag save(Translation value) {
			return new StringTag(value == null ? "ru" : value.language);
		}
	};

	private final String language;
	private final Properties texts;

	private Translation(String language, Properties texts) {
		this.language = language;
		this.texts = texts;
	}

	/**
	 * Makes the given language active. Throws when its file is missing or unreadable, leaving the
	 * previous language active.
	 */
	public static void init(String language) {
		String path = LANGUAGE_PATH.formatted(language);
		try (InputStream stream = Translation.class.getClassLoader().getResourceAsStream(path)) {
			if (stream == null) {
				throw new IllegalArgumentException("Language file not found: " + path);
			}
			Properties texts = new Properties();
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				texts.load(reader);
			}
			instance = new Translation(language, texts);
		} catch (IOException e) {
			throw new IllegalArgumentException("Language file unreadable: " + path, e);
		}
	}

	/**
	 * The text for key, or the key itself when it has none (or no language is active).
	 */
	public static String get(String key) {
		Translation current = instance;
		return current == null ? key : current.texts.getProperty(key, key);
	}

	/**
	 * Replaces {0}, {1}, ... with the arguments in order, as String.valueOf gives them.
	 */
	public static String get(String key, Object... args) {
		String text = get(key);
		if (args == null) {
			return text;
		}
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
}
