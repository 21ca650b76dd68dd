/*
 * Maps four times of day to the relative asset paths of the launcher background images; each
 * constant carries one fixed path, which path() returns.
 */
package calderia.loli.ui.launcher.launch.state;

public enum LaunchBackgroundPeriod {
    MORNING("assets/textures/backgrounds/time_of_day/background_morning.png"),
    DAY("assets/textures/backgrounds/time_of_day/background_day.png"),
    EVENING("assets/textures/backgrounds/time_of_day/background_evening.png"),
    NIGHT("assets/textures/backgrounds/time_of_day/background_night.png");

    private final String path;

    LaunchBackgroundPeriod(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }
}
