package calderia.loli.minecraft.launch.options;

/**
 * A window size in pixels. A fullscreen size keeps its width and height only as a hint;
 * fullscreenWindow() gives fullscreen with both at 0.
 */
public record WindowSize(boolean fullscreen, int width, int height) {
    public static WindowSize window(int width, int height) {
        return new WindowSize(false, width, height);
    }

    /**
     * Fullscreen.
     */
    public static WindowSize fullscreenWindow() {
        return new WindowSize(true, 0, 0);
    }

    public WindowSize fullscreen(boolean fullscreen) {
        return new WindowSize(fullscreen, width, height);
    }

    public WindowSize width(int width) {
        return new WindowSize(fullscreen, width, height);
    }

    public WindowSize height(int height) {
        return new WindowSize(fullscreen, width, height);
    }
}
