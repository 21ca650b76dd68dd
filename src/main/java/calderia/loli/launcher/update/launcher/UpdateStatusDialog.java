/*
 * Builds and drives a borderless, always-on-top window that shows an update's title, detail line
 * and progress bar, with Hide and X buttons that only hide it. After construction, callers can use
 * it from any thread: every state change is routed onto the Swing event thread, with show and
 * close waiting for it and the progress methods only queueing. A typical sequence is show,
 * repeated updateProgress calls, markCompleted, then close, which disposes the window. setState
 * resets the bar to the indeterminate preparing state, so it undoes any progress shown before it.
 */
package calderia.loli.launcher.update.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Shows the small status dialog used while downloading or applying an update.
 */
public final class UpdateStatusDialog {
    /**
     * The bar runs from 0 to 1000, giving tenth-of-a-percent steps while the text shows whole
     * percents.
     */
    private static final int STATUS_BAR_MAX = 1000;
    private static final Color PANEL_BACKGROUND = new Color(22, 16, 11);
    private static final Color PANEL_BORDER = new Color(168, 132, 66);
    private static final Color TITLE_COLOR = new Color(232, 212, 162);
    private static final Color BODY_COLOR = new Color(241, 232, 214);
    private static final Color HEADER_BACKGROUND = new Color(50, 33, 18);
    private static final Color BUTTON_BACKGROUND = new Color(80, 58, 34);
    private static final Color BUTTON_BORDER = new Color(197, 160, 84);

    private final JFrame dialog;
    private final JLabel titleLabel;
    private final JLabel detailLabel;
    private final JProgressBar progressBar;
    private final JButton hideButton;
    private final JButton closeButton;

    /**
     * Creates the undecorated status window with its header, labels and progress bar.
     */
    UpdateStatusDialog() {
        dialog = new JFrame();
        dialog.setTitle("WLauncher");
        dialog.setResizable(false);
        dialog.setAlwaysOnTop(true);
        // Closing the window by the system only hides it, matching the two buttons, so show can
        // bring it back until close disposes it.
        dialog.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        ImageIcon brandIcon = loadBrandIcon();
        if (brandIcon != null) {
            dialog.setIconImage(brandIcon.getImage());
        }

        // brandIcon may be null when the resource is missing, in which case this label shows
        // nothing.
        JLabel brandIconLabel = new JLabel(brandIcon);
        brandIconLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        titleLabel = new JLabel("", SwingConstants.LEFT);
        titleLabel.setForeground(TITLE_COLOR);
        titleLabel.setFont(new Font(Font.DIALOG, Font.BOLD, 18));

        detailLabel = new JLabel("", SwingConstants.LEFT);
        detailLabel.setForeground(BODY_COLOR);
        detailLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));

        progressBar = new JProgressBar(0, STATUS_BAR_MAX);
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(true);
        progressBar.setString(UpdateMessages.preparingProgress());
        progressBar.setPreferredSize(new Dimension(360, 18));
        progressBar.setBackground(new Color(33, 24, 18));
        progressBar.setForeground(new Color(143, 182, 116));
        progressBar.setBorder(BorderFactory.createLineBorder(PANEL_BORDER, 1));

        hideButton = new JButton(UpdateMessages.hideButton());
        hideButton.setFocusPainted(false);
        // Only hides the window; nothing else is signalled to the caller.
        hideButton.addActionListener(event -> dialog.setVisible(false));
        styleActionButton(hideButton);

        closeButton = new JButton("X");
        closeButton.setFocusPainted(false);
        closeButton.setMargin(new Insets(0, 0, 0, 0));
        closeButton.addActionListener(event -> dialog.setVisible(false));
        styleActionButton(closeButton);
        closeButton.setPreferredSize(new Dimension(34, 28));

        JLabel appTitle = new JLabel("WLauncher");
        appTitle.setForeground(TITLE_COLOR);
        appTitle.setFont(new Font(Font.DIALOG, Font.BOLD, 16));

        JPanel headerLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        headerLeft.setOpaque(false);
        headerLeft.add(brandIconLabel);
        headerLeft.add(appTitle);

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(HEADER_BACKGROUND);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, PANEL_BORDER),
                BorderFactory.createEmptyBorder(12, 14, 12, 10)
        ));
        header.add(headerLeft, BorderLayout.WEST);
        header.add(closeButton, BorderLayout.EAST);

        // Each header part gets its own drag handler, so pressing the header, the icon or the
        // title and dragging moves the window; the close button gets none.
        installWindowDrag(header);
        installWindowDrag(headerLeft);
        installWindowDrag(appTitle);
        installWindowDrag(brandIconLabel);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);
        body.add(titleLabel);
        body.add(Box.createRigidArea(new Dimension(0, 8)));
        body.add(detailLabel);
        body.add(Box.createRigidArea(new Dimension(0, 14)));
        body.add(progressBar);
        body.add(Box.createRigidArea(new Dimension(0, 14)));

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        footer.setOpaque(false);
        footer.add(hideButton);
        body.add(footer);

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(PANEL_BACKGROUND);
        content.setBorder(BorderFactory.createLineBorder(PANEL_BORDER, 2));
        content.add(header, BorderLayout.NORTH);

        JPanel bodyWrapper = new JPanel(new BorderLayout());
        bodyWrapper.setOpaque(false);
        bodyWrapper.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        bodyWrapper.add(body, BorderLayout.CENTER);
        content.add(bodyWrapper, BorderLayout.CENTER);

        // Undecorated must be set before pack, because pack makes the frame displayable and Swing
        // then refuses to change decoration.
        dialog.setUndecorated(true);
        dialog.setContentPane(content);
        dialog.pack();
        // A null reference component centers the window on the screen.
        dialog.setLocationRelativeTo(null);
    }

    /**
     * Waits on the event thread so the window is on screen before returning; the nested setState
     * runs at once there, since it is already on that thread.
     */
    void show(String title, String detail) {
        runOnEdtAndWait(() -> {
            setState(title, detail);
            dialog.setVisible(true);
            dialog.toFront();
        });
    }

    void setState(String title, String detail) {
        runOnEdt(() -> {
            titleLabel.setText(title == null ? "" : title);
            detailLabel.setText(detail == null ? "" : detail);
            progressBar.setIndeterminate(true);
            progressBar.setStringPainted(true);
            progressBar.setString(UpdateMessages.preparingProgress());
        });
    }

    /**
     * Example: 1,572,864 of 3,145,728 bytes gives a bar value of 500 and the text 50%, 1.5 MB of
     * 3.0 MB. A total of zero or less means the size is unknown, so the bar turns indeterminate
     * and only the downloaded amount is shown.
     */
    void updateProgress(long downloadedBytes, long totalBytes) {
        runOnEdt(() -> {
            if (totalBytes > 0L) {
                // Clamping keeps the bar between 0 and 1000 even if more bytes arrive than the
                // total or a negative count is passed; the percent below is likewise capped at
                // 100.
                int progressValue = (int) Math.max(0L, Math.min(STATUS_BAR_MAX, downloadedBytes * STATUS_BAR_MAX / totalBytes));
                progressBar.setIndeterminate(false);
                progressBar.setValue(progressValue);
                progressBar.setStringPainted(true);
                progressBar.setString(UpdateMessages.downloadedWithTotal(
                        Math.min(100, (int) Math.round(downloadedBytes * 100.0 / totalBytes)),
                        formatMegabytes(downloadedBytes),
                        formatMegabytes(totalBytes)
                ));
                return;
            }
            progressBar.setIndeterminate(true);
            progressBar.setStringPainted(true);
            progressBar.setString(UpdateMessages.downloadedWithoutTotal(formatMegabytes(downloadedBytes)));
        });
    }

    /**
     * Fills the bar regardless of what progress was last reported.
     */
    void markCompleted() {
        runOnEdt(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setValue(STATUS_BAR_MAX);
            progressBar.setStringPainted(true);
            progressBar.setString(UpdateMessages.completedProgress());
        });
    }

    void close() {
        runOnEdtAndWait(() -> {
            dialog.setVisible(false);
            dialog.dispose();
        });
    }

    private void styleActionButton(JButton button) {
        button.setForeground(TITLE_COLOR);
        button.setBackground(BUTTON_BACKGROUND);
        button.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BUTTON_BORDER, 1),
                BorderFactory.createEmptyBorder(6, 12, 6, 12)
        ));
        button.setContentAreaFilled(true);
        button.setOpaque(true);
    }

    private ImageIcon loadBrandIcon() {
        try {
            // Loaded through the system class loader and scaled to 40 by 40 pixels; any failure
            // gives null and the window is shown without an icon.
            URL resource = ClassLoader.getSystemResource("assets/textures/warlords_icon.png");
            if (resource == null) {
                return null;
            }
            ImageIcon icon = new ImageIcon(resource);
            Image scaled = icon.getImage().getScaledInstance(40, 40, Image.SCALE_SMOOTH);
            return new ImageIcon(scaled);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void installWindowDrag(Component component) {
        MouseAdapter dragHandler = new MouseAdapter() {
            // Window-relative point of the last press, one per component; null until that
            // component is first pressed.
            private Point dragOffset;

            @Override
            public void mousePressed(MouseEvent event) {
                // The offset is taken relative to the window, whichever header part was pressed.
                dragOffset = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), dialog);
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (dragOffset == null) {
                    return;
                }
                Point location = event.getLocationOnScreen();
                // Keeps the pressed point under the cursor: pressed at (30, 10) in the window with
                // the cursor now at (500, 300) on screen puts the window at (470, 290).
                dialog.setLocation(location.x - dragOffset.x, location.y - dragOffset.y);
            }
        };
        component.addMouseListener(dragHandler);
        component.addMouseMotionListener(dragHandler);
    }

    /**
     * Off the event thread the work is queued and runs later, in the order queued, so the caller
     * does not see the change applied on return.
     */
    private void runOnEdt(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    private void runOnEdtAndWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            // If the wait is interrupted or the task throws, the task is queued again with
            // invokeLater and this call returns without waiting.
            SwingUtilities.invokeAndWait(runnable);
        } catch (Exception ignored) {
            SwingUtilities.invokeLater(runnable);
        }
    }

    private String formatMegabytes(long bytes) {
        // Locale.US keeps the decimal point as a dot; example: 1,572,864 bytes formats as 1.5 MB,
        // and negative counts show as 0.0 MB.
        double megabytes = Math.max(0.0, bytes / 1024.0 / 1024.0);
        return String.format(Locale.US, "%.1f MB", megabytes);
    }
}
