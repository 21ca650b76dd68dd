/*
 * Tracks timing and per-limb smoothing for an animated skin pose. begin sets the start time and
 * clears the throttle timestamp, and shouldThrottle then lets frames through at most once per
 * interval. Each smooth method moves one stored angle a fraction of the way toward a target and
 * keeps the result as the base for the next call. snapshot and restore copy every field out and
 * back in, so a pose and its timing can be saved and resumed together.
 */
package calderia.loli.ui.launcher.wardrobe.state;

public final class WardrobeSkinCoreState {
    /**
     * Set only by begin or restore and handed out by startMs; nothing else in this class reads it.
     */
    private long startMs;
    /**
     * Time of the last frame that shouldThrottle let through; begin sets it to 0 so the next check
     * compares against zero.
     */
    private long lastAnimationUpdateMs;
    /**
     * The prev fields hold the last smoothed output for each angle; they start at 0.0 and are not
     * touched by begin.
     */
    private double prevHeadRotZ;
    private double prevRightArmRotX;
    private double prevRightArmRotZ;
    private double prevLeftArmRotX;
    private double prevLeftArmRotZ;
    private double prevRightLegRotX;
    private double prevLeftLegRotX;
    private double prevBodyRotX;

    /**
     * With the timestamp at 0, the first shouldThrottle after this passes whenever nowMs is at
     * least minFrameIntervalMs; the smoothed angles keep their values.
     */
    public void begin(long nowMs) {
        startMs = nowMs;
        lastAnimationUpdateMs = 0L;
    }

    public long startMs() {
        return startMs;
    }

    /**
     * Throttled calls do not move the timestamp, so the gap is measured from the last accepted
     * frame: with interval 16 and last 100, now 110 gives 10 < 16 and returns true, while now 120
     * returns false and records 120.
     */
    public boolean shouldThrottle(long nowMs, long minFrameIntervalMs) {
        if (nowMs - lastAnimationUpdateMs < minFrameIntervalMs) {
            return true;
        }
        lastAnimationUpdateMs = nowMs;
        return false;
    }

    /**
     * After this, the next smooth call for each angle starts from 0.0 rather than from the
     * previous pose.
     */
    public void resetSmoothing() {
        prevHeadRotZ = 0.0;
        prevRightArmRotX = 0.0;
        prevRightArmRotZ = 0.0;
        prevLeftArmRotX = 0.0;
        prevLeftArmRotZ = 0.0;
        prevRightLegRotX = 0.0;
        prevLeftLegRotX = 0.0;
        prevBodyRotX = 0.0;
    }

    /**
     * Each smooth method updates only its own field, so calling one twice in a frame advances that
     * angle twice.
     */
    public double smoothHeadRotZ(double target, double factor) {
        prevHeadRotZ = smoothLerp(prevHeadRotZ, target, factor);
        return prevHeadRotZ;
    }

    public double smoothBodyRotX(double target, double factor) {
        prevBodyRotX = smoothLerp(prevBodyRotX, target, factor);
        return prevBodyRotX;
    }

    public double smoothRightArmRotX(double target, double factor) {
        prevRightArmRotX = smoothLerp(prevRightArmRotX, target, factor);
        return prevRightArmRotX;
    }

    public double smoothRightArmRotZ(double target, double factor) {
        prevRightArmRotZ = smoothLerp(prevRightArmRotZ, target, factor);
        return prevRightArmRotZ;
    }

    public double smoothLeftArmRotX(double target, double factor) {
        prevLeftArmRotX = smoothLerp(prevLeftArmRotX, target, factor);
        return prevLeftArmRotX;
    }

    public double smoothLeftArmRotZ(double target, double factor) {
        prevLeftArmRotZ = smoothLerp(prevLeftArmRotZ, target, factor);
        return prevLeftArmRotZ;
    }

    public double smoothRightLegRotX(double target, double factor) {
        prevRightLegRotX = smoothLerp(prevRightLegRotX, target, factor);
        return prevRightLegRotX;
    }

    public double smoothLeftLegRotX(double target, double factor) {
        prevLeftLegRotX = smoothLerp(prevLeftLegRotX, target, factor);
        return prevLeftLegRotX;
    }

    /**
     * Captures the timing fields as well as the angles; the record's components cannot be
     * reassigned.
     */
    public Snapshot snapshot() {
        return new Snapshot(
                startMs,
                lastAnimationUpdateMs,
                prevHeadRotZ,
                prevRightArmRotX,
                prevRightArmRotZ,
                prevLeftArmRotX,
                prevLeftArmRotZ,
                prevRightLegRotX,
                prevLeftLegRotX,
                prevBodyRotX
        );
    }

    /**
     * A null snapshot leaves every field as it is.
     */
    public void restore(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        startMs = snapshot.startMs();
        lastAnimationUpdateMs = snapshot.lastAnimationUpdateMs();
        prevHeadRotZ = snapshot.prevHeadRotZ();
        prevRightArmRotX = snapshot.prevRightArmRotX();
        prevRightArmRotZ = snapshot.prevRightArmRotZ();
        prevLeftArmRotX = snapshot.prevLeftArmRotX();
        prevLeftArmRotZ = snapshot.prevLeftArmRotZ();
        prevRightLegRotX = snapshot.prevRightLegRotX();
        prevLeftLegRotX = snapshot.prevLeftLegRotX();
        prevBodyRotX = snapshot.prevBodyRotX();
    }

    /**
     * Linear step toward target: current 0, target 10, factor 0.25 gives 2.5, and the next call
     * gives 4.375. Factor 1 jumps to the target, 0 holds still, and values outside 0 to 1
     * overshoot or move away.
     */
    private double smoothLerp(double current, double target, double factor) {
        return current + (target - current) * factor;
    }

    public record Snapshot(long startMs,
                           long lastAnimationUpdateMs,
                           double prevHeadRotZ,
                           double prevRightArmRotX,
                           double prevRightArmRotZ,
                           double prevLeftArmRotX,
                           double prevLeftArmRotZ,
                           double prevRightLegRotX,
                           double prevLeftLegRotX,
                           double prevBodyRotX) {
    }
}
