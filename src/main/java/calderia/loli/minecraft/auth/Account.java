/*
 * Defines the stored account record and a process-wide static list of accounts that converts to
 * and from an NBT list of compounds. Loading builds every account first and then replaces the
 * whole list through init, which goes through add so the one-per-identifier rule holds; saving
 * writes each account as a compound and leaves out null fields. Every stored account needs a
 * non-null identifier, since add, remove, resolve and saveAccount all dereference it.
 */
package calderia.loli.minecraft.auth;

import dev.dewy.nbt.api.Tag;
import dev.dewy.nbt.tags.collection.CompoundTag;
import dev.dewy.nbt.tags.collection.ListTag;
import dev.dewy.nbt.tags.primitive.StringTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import calderia.loli.utils.annotations.ObjectCollection;
import calderia.loli.utils.annotations.StaticClass;
import calderia.loli.utils.interfaces.NbtLoader;

/**
 * A Minecraft account as the launcher stores it. identifier is the launcher's own key for the
 * account (Launcher.account points at it); uuid is the game profile id; properties may be null.
 */
public record Account(
        String username,
        String token,
        String uuid,
        Map<String, String> properties,
        UserType userType,
        String xboxUserId,
        UUID identifier
) {
    public enum UserType {
        YGGDRASIL
    }

    /**
     * The stored accounts, one per identifier; add replaces an account with the same identifier.
     */
    @ObjectCollection
    @StaticClass
    public static class Collection {
        public static final NbtLoader<Void, ListTag<CompoundTag>> loader = new NbtLoader<>() {
            @Override
            public Void load(ListTag<CompoundTag> tag) {
                // toList runs the whole conversion before init, so one bad entry throws before the
                // current list is cleared; duplicate identifiers in the stored list collapse to
                // the last one.
                init(tag.getValue().stream().map(Collection::loadAccount).toList());
                return null;
            }

            @Override
            public ListTag<CompoundTag> save(Void value) {
                ListTag<CompoundTag> tag = new ListTag<>();
                // The copy-on-write list iterates over a snapshot, so an add during saving does
                // not throw.
                accounts.forEach(account -> tag.add(saveAccount(account)));
                return tag;
            }
        };
        private static final List<Account> accounts = new CopyOnWriteArrayList<>();

        private Collection() {
        }

        public static void init(java.util.Collection<Account> accounts) {
            Collection.accounts.clear();
            accounts.forEach(Collection::add);
        }

        public static java.util.Collection<Account> get() {
            return accounts;
        }

        /**
         * Synchronized so two adds with the same identifier cannot both pass removeIf and leave
         * two entries.
         */
        public static synchronized void add(Account account) {
            accounts.removeIf(stored -> stored.identifier().equals(account.identifier()));
            accounts.add(account);
        }

        public static void remove(Account account) {
            accounts.removeIf(stored -> stored.identifier().equals(account.identifier()));
        }

        /**
         * Null when no stored account has the identifier.
         */
        public static Account resolve(UUID identifier) {
            // A null identifier matches nothing, so it resolves to null.
            return accounts.stream()
                    .filter(account -> account.identifier().equals(identifier))
                    .findFirst()
                    .orElse(null);
        }

        private static CompoundTag saveAccount(Account account) {
            CompoundTag tag = new CompoundTag();
            putIfPresent(tag, "username", account.username());
            putIfPresent(tag, "token", account.token());
            putIfPresent(tag, "uuid", account.uuid());
            putIfPresent(tag, "user_type", account.userType() == null ? null : account.userType().name());
            putIfPresent(tag, "xbox_user_id", account.xboxUserId());
            tag.putString("identifier", account.identifier().toString());
            // A present but empty map still writes an empty compound, so it loads back as an empty
            // map rather than null; null property values are dropped.
            if (account.properties() != null) {
                CompoundTag properties = new CompoundTag();
                account.properties().forEach((key, value) -> putIfPresent(properties, key, value));
                tag.put("properties", properties);
            }
            return tag;
        }

        private static Account loadAccount(CompoundTag tag) {
            Map<String, String> properties = null;
            if (tag.containsCompound("properties")) {
                properties = new HashMap<>();
                for (Map.Entry<String, Tag> property : tag.getCompound("properties").getValue().entrySet()) {
                    // Every property must be a string tag; any other type throws
                    // ClassCastException and fails the whole load.
                    properties.put(property.getKey(), ((StringTag) property.getValue()).getValue());
                }
            }
            String userType = stringOrNull(tag, "user_type");
            // An unknown user_type name makes valueOf throw, and a malformed identifier makes
            // UUID.fromString throw.
            return new Account(
                    stringOrNull(tag, "username"),
                    stringOrNull(tag, "token"),
                    stringOrNull(tag, "uuid"),
                    properties,
                    userType == null ? null : UserType.valueOf(userType),
                    stringOrNull(tag, "xbox_user_id"),
                    UUID.fromString(tag.getString("identifier").getValue())
            );
        }

        private static void putIfPresent(CompoundTag tag, String key, String value) {
            if (value != null) {
                tag.putString(key, value);
            }
        }

        /**
         * A missing key reads as null, matching putIfPresent, which never writes null fields.
         */
        private static String stringOrNull(CompoundTag tag, String key) {
            return tag.containsString(key) ? tag.getString(key).getValue() : null;
        }
    }
}
