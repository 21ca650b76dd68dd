package calderia.loli.minecraft.launch.options;

/**
 * What the game opens straight after start: nothing, a singleplayer world or a server. Only the
 * target that matches the type is set.
 */
public record QuickPlay(Type type, Singleplayer singleplayer, Multiplayer multiplayer) {
    public enum Type {
        NONE, SINGLEPLAYER, MULTIPLAYER
    }

    public static QuickPlay none() {
        return new QuickPlay(Type.NONE, null, null);
    }

    public static QuickPlay multiplayer(Multiplayer multiplayer) {
        return new QuickPlay(Type.MULTIPLAYER, null, multiplayer);
    }

    /**
     * A world by its folder name under saves/.
     */
    public record Singleplayer(String world) {
    }

    /**
     * A server address, "host" or "host:port".
     */
    public record Multiplayer(String address) {
        public static Multiplayer of(String address) {
            return new Multiplayer(address);
        }
    }
}
