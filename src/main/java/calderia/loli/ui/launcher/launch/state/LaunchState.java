/*
 * Holds the mutable launch screen state that the transition, style, text and summary helpers all
 * read and write. The fields are UI node references filled in elsewhere, plus flags, cached
 * decisions and progress values. The volatile fields may be read from a thread other than the one
 * that wrote them. busy, the node references and activeRuntimeTarget are plain fields.
 */
package calderia.loli.ui.launcher.launch.state;

import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import calderia.loli.launcher.backend.auth.LaunchAccessDecision;
import calderia.loli.launcher.update.launcher.AvailableUpdate;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeInstaller;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;

public final class LaunchState {

    public Label selectedProfileLabel;
    public Label selectedAccountLabel;
    public Label selectedRuntimeLabel;
    public Label selectedMemoryLabel;
    public Label selectedDirectoryLabel;
    public Label feedbackLabel;
    public Label buildStatusLabel;
    public AnchorPane actionButton;
    public AnchorPane shareActionButton;
    public Text destinationText;
    public Label serverStatusLabel;
    public Timeline serverStatusPoll;

    public StackPane actionContainer;
    public HBox actionRow;
    public Text actionShadowText;
    public Text actionText;
    public Rectangle actionEdgeRect;
    public Rectangle actionMajorRect;
    public Rectangle actionBottomRect;

    /**
     * Starts as the target LoaderRuntimeInstaller reports when the state is created; the summary
     * uses it to build the profile label.
     */
    public LoaderRuntimeTarget activeRuntimeTarget = LoaderRuntimeInstaller.currentTarget();
    public boolean busy;
    public volatile boolean cancelRequested;
    public volatile boolean errorState;
    public volatile String progressText = "";
    public volatile Thread workerThread;
    public volatile ModpackSynchronizer.BuildStatus cachedBuildStatus;
    public volatile LaunchAccessDecision cachedAccessDecision;
    public volatile AvailableUpdate pendingLauncherUpdate;
    public volatile Work activeWork = Work.NONE;
    /**
     * -1 is the value every busy and clear transition resets to, before any fraction is set.
     */
    public volatile double progressFraction = -1.0d;
    public Rectangle actionProgressRect;
    /**
     * Long.MIN_VALUE means no game is running; every running-game check shown here compares
     * against this value.
     */
    public volatile long activeMinecraftProcessId = Long.MIN_VALUE;

    /**
     * Names the job the busy state belongs to; the button style picks its colour from it.
     */
    public enum Work {
        NONE,
        LAUNCH,
        BUILD_SYNC,
        LAUNCHER_UPDATE
    }
}
