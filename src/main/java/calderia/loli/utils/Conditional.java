package calderia.loli.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A value guarded by version-JSON rules: each rule allows or disallows by OS and by features, and
 * the last matching rule wins. No rules means always allowed.
 */
public record Conditional<T>(T value, JsonArray rules) {
	public static <T> Conditional<T> always(T value) {
		return new Conditional<>(value, null);
	}

	public boolean check(Map<String, Boolean> features) {
		if (rules == null || rules.isEmpty()) return true;
		boolean allowed = false;
		for (JsonElement element : rules) {
			if (!element.isJsonObject()) continue;
			JsonObject rule = element.getAsJsonObject();
			if (matches(rule, features)) allowed = "allow".equals(rule.has("action") ? rule.get("action").getAsString() : "allow");
		}
		return allowed;
	}

	private static boolean matches(JsonObject rule, Map<String, Boolean> features) {
		if (rule.has("os") && rule.get("os").isJsonObject()) {
			JsonObject os = rule.getAsJsonObject("os");
			if (os.has("name") && Platform.OperatingSystem.infer(osName(os.get("name").getAsString())) != Platform.current.operatingSystem()) return false;
			if (os.has("arch") && "x86".equals(os.get("arch").getAsString()) && Platform.current.architecture() != Platform.Architecture.BIT32) return false;
		}
		if (rule.has("features") && rule.get("features").isJsonObject()) {
			for (Map.Entry<String, JsonElement> feature : rule.getAsJsonObject("features").entrySet()) {
				boolean actual = features != null && Boolean.TRUE.equals(features.get(feature.getKey()));
				if (actual != feature.getValue().getAsBoolean()) return false;
			}
		}
		return true;
	}

	/**
	 * Version JSON names the systems "windows", "osx" and "linux".
	 */
	private static String osName(String name) {
		return "osx".equals(name) ? "mac" : name;
	}
}
