package calderia.loli.ui.launcher.callbacks;

/** Resolves translation keys through the launcher runtime. */
@FunctionalInterface
public interface TranslationProvider {
    /** Resolves one translation key with positional placeholder values. */
    String tr(String key, Object... args);
}
