/*
 * Supplies the update dialog's user-facing strings, picking the Russian or English text of each
 * pair.
 */
package calderia.loli.launcher.update.launcher;

import java.util.Locale;

final class UpdateMessages {
    /**
     * Decided once when the class loads: a default locale of ru or ru-RU gives Russian, any other
     * language gives English, and later changes to the default locale are ignored.
     */
    private static final boolean RUSSIAN = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).startsWith("ru");

    private UpdateMessages() {
    }

    static String hideButton() {
        return tr("Скрыть", "Hide");
    }

    static String preparingProgress() {
        return tr("Подготовка обновления...", "Preparing update...");
    }

    static String downloadedWithTotal(int percent, String downloadedMb, String totalMb) {
        // %d%% prints a literal percent sign, so (42, "1.3 MB", "3.0 MB") in English gives "42%,
        // 1.3 MB of 3.0 MB".
        return tr("%d%%, %s из %s", "%d%%, %s of %s").formatted(percent, downloadedMb, totalMb);
    }

    static String downloadedWithoutTotal(String downloadedMb) {
        return tr("Загружено %s", "Downloaded %s").formatted(downloadedMb);
    }

    static String completedProgress() {
        return tr("Перезапускаю лаунчер...", "Restarting launcher...");
    }

    static String downloadingTitle() {
        return tr("Обновление лаунчера", "Launcher update");
    }

    static String downloadingDetail(String version) {
        return tr("Загружаю версию %s", "Downloading version %s").formatted(version);
    }

    static String applyingTitle() {
        return tr("Обновление загружено", "Update downloaded");
    }

    static String applyingDetail() {
        return tr("Применяю обновление...", "Applying update...");
    }

    static String updateApplyFailedMessage() {
        return tr(
                "Не удалось применить обновление лаунчера.",
                "Failed to apply launcher update."
        );
    }

    /**
     * Both texts are always passed in; only the flag decides which is returned.
     */
    private static String tr(String ru, String en) {
        return RUSSIAN ? ru : en;
    }
}
