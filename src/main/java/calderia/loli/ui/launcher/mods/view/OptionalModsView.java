/*
 * Shows the optional-mods list. It first builds the summary, status and list nodes into the shared
 * state, then refreshes by loading entries on a background daemon thread and rendering them on the
 * JavaFX thread. A generation counter discards results from older refreshes. A cached entry list
 * lets a refresh redraw at once, and a text signature skips rebuilding cards that would look the
 * same. Toggling a card writes through the repository, then updates the cache and redraws.
 * buildOverview must run before refresh, because refresh does nothing until the nodes exist.
 */
package calderia.loli.ui.launcher.mods.view;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.mods.data.OptionalModsRepository;
import calderia.loli.ui.launcher.mods.model.OptionalModEntry;
import calderia.loli.ui.launcher.mods.state.OptionalModsState;
import calderia.loli.utils.BackgroundTaskSupport;

public final class OptionalModsView {

    /**
     * Combined callback surface that supplies the UI kit, translations and exception summaries.
     */
    public interface Host extends UiKitProvider, TranslationProvider, ExceptionSummaryProvider {
    }

    private final Host host;
    private final LauncherUiKit uiKit;
    private final OptionalModsState state;
    private final OptionalModsRepository repository;
    private final OptionalModsUiFactory ui;
    /**
     * Incremented by each refresh; a background result is applied only while it still matches this
     * value.
     */
    private long loadGeneration;
    private List<OptionalModEntry> cachedEntries = List.of();
    /**
     * Signature of the last rendered list; it is empty when nothing has been rendered yet or when
     * the last list rendered was empty.
     */
    private String renderedSignature = "";

    public OptionalModsView(Host host, OptionalModsState state, Color bodyColor) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.state = state;
        // The repository and the card factory both get the host's translation method, so all text
        // goes through one provider.
        this.repository = new OptionalModsRepository(host::tr);
        this.ui = new OptionalModsUiFactory(uiKit, host::tr, bodyColor);
    }

    public VBox buildOverview() {
        state.summaryLabel = uiKit.paragraph("");
        state.statusLabel = uiKit.messageLabel();
        state.list = new VBox(0);

        VBox content = new VBox(10, state.summaryLabel, state.statusLabel, state.list);
        content.setAlignment(Pos.TOP_LEFT);
        return content;
    }

    public void refresh() {
        // Returns early until buildOverview has created the nodes.
        if (state.list == null || state.summaryLabel == null) {
            return;
        }
        long generation = ++loadGeneration;
        uiKit.setMessage(state.statusLabel, "", false);

        // With nothing cached, a loading placeholder is shown. Otherwise the last known list is
        // rendered at once while the reload runs.
        if (cachedEntries.isEmpty()) {
            state.summaryLabel.setText(host.tr("ui.mods.loading"));
            state.list.getChildren().setAll(uiKit.paragraph(host.tr("ui.mods.scanning")));
        } else {
            render(cachedEntries);
        }

        BackgroundTaskSupport.startDaemon("optional-mods-refresh", () -> {
            try {
                // The load runs off the UI thread, and its result is passed to runLater because
                // JavaFX nodes may only be changed on the application thread.
                List<OptionalModEntry> entries = repository.load();

                Platform.runLater(() -> {
                    // A newer refresh has started; drop this stale result
                    if (generation != loadGeneration) {
                        return;
                    }
                    cachedEntries = entries;
                    render(entries);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    if (generation != loadGeneration) {
                        return;
                    }
                    // On failure, a list that is already shown stays in place; only a first load
                    // with nothing cached shows the unavailable text. The error summary is always
                    // written to the status label.
                    if (cachedEntries.isEmpty()) {
                        state.summaryLabel.setText(host.tr("ui.mods.unavailable"));
                        state.list.getChildren().setAll(uiKit.paragraph(host.tr("ui.mods.unavailable_detail")));
                    }
                    uiKit.setMessage(state.statusLabel, host.tr("ui.mods.feedback.failed_load", host.summarizeException(e)), true);
                });
            }
        });
    }

    private void render(List<OptionalModEntry> entries) {
        String nextSignature = buildSignature(entries);
        // Skip rebuilding the cards when nothing visible has changed
        if (!entries.isEmpty()
                && nextSignature.equals(renderedSignature)
                && !state.list.getChildren().isEmpty()) {
            return;
        }
        // For example, if only an entry's description or icon changed, the signature still matches
        // and the old cards stay, because those fields are not part of it. An empty list always
        // reaches this point, so the empty message is drawn.
        renderedSignature = nextSignature;
        state.list.getChildren().clear();

        // The summary gets the enabled count and the total as arguments; for example, 2 enabled
        // out of 5 passes 2 and 5.
        long enabledCount = entries.stream().filter(OptionalModEntry::enabled).count();
        state.summaryLabel.setText(host.tr("ui.mods.summary", enabledCount, entries.size()));

        if (entries.isEmpty()) {
            state.list.getChildren().add(uiKit.paragraph(host.tr("ui.mods.empty")));
            return;
        }

        entries.forEach(entry -> state.list.getChildren().add(ui.card(entry, this::toggleEntry)));
    }

    /**
     * Writes one line per entry: id, enabled flag, name and version joined by '|'. The builder's
     * initial capacity assumes about 40 characters per entry.
     */
    private String buildSignature(List<OptionalModEntry> entries) {
        if (entries.isEmpty()) {
            return "";
        }
        StringBuilder signature = new StringBuilder(entries.size() * 40);
        for (OptionalModEntry entry : entries) {
            signature.append(entry.entryId()).append('|')
                    .append(entry.enabled()).append('|')
                    .append(entry.displayName()).append('|')
                    .append(entry.version()).append('\n');
        }
        return signature.toString();
    }

    /**
     * The flipped flag is saved first. Only if that succeeds is the cached list rebuilt with the
     * matching entry replaced, re-sorted and rendered again. If an exception is thrown, the cache
     * and cards stay unchanged and the failure is reported in the status label.
     */
    private void toggleEntry(OptionalModEntry entry) {
        boolean nextEnabled = !entry.enabled();
        try {
            repository.setEnabled(entry, nextEnabled);

            // Every cached entry with the toggled id is flipped. The signature then differs in the
            // enabled field, so render rebuilds the cards.
            cachedEntries = OptionalModsRepository.sort(cachedEntries.stream()
                    .map(candidate -> candidate.entryId().equals(entry.entryId()) ? candidate.withEnabled(nextEnabled) : candidate)
                    .toList());
            render(cachedEntries);
            uiKit.setMessage(state.statusLabel, nextEnabled
                    ? host.tr("ui.mods.feedback.enabled", entry.displayName())
                    : host.tr("ui.mods.feedback.disabled", entry.displayName()), false);
        } catch (Exception e) {
            uiKit.setMessage(state.statusLabel, host.tr("ui.mods.feedback.failed_update", entry.displayName(), host.summarizeException(e)), true);
        }
    }

}
