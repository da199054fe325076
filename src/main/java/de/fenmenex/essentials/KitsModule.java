/*
 * Keeps named kits (lists of item ids with quantities, plus an optional claim cooldown and
 * one-time flag) in a concurrent map keyed by lowercase name. The map is loaded from kits.json in
 * the data directory on construction and rewritten after each create or delete. The commands that
 * register() installs list the kits, claim one, build one from the caller's hotbar and storage, or
 * delete one. claim checks the per-player records in PlayerData before giving items, while
 * giveKitRaw gives them with no checks. Because every lookup, store and record lowercases the
 * name, names that differ only in letter case refer to the same kit.
 */
package de.fenmenex.essentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class KitsModule {

    private final FenmenexEssentials plugin;
    private final Path file;

    /**
     * Its public no-argument constructor and public fields let Gson build and fill it directly
     * from kits.json.
     */
    public static class KitItem {
        public String id;
        public int quantity;
        public KitItem() {}
        public KitItem(String id, int quantity) {
            this.id = id;
            this.quantity = quantity;
        }
    }

    /**
     * claim reads both settings: a cooldownSeconds above 0 gates repeat claims, and oneTime allows
     * one claim per player, with ops exempt from both.
     */
    public static class Kit {
        public int cooldownSeconds; // 0 = kein Cooldown
        public boolean oneTime;     // true = jeder Spieler nur einmal
        public List<KitItem> items = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Only reload and doKitCreate insert keys, and both lowercase them; the command classes read
     * and remove entries here directly.
     */
    private final Map<String, Kit> kits = new ConcurrentHashMap<>();

    public KitsModule(FenmenexEssentials plugin, Path dataDir) {
        this.plugin = plugin;
        this.file = dataDir.resolve("kits.json");
        // Loading here means the kits from the file are in place before any command can reach this
        // module.
        reload();
    }

    public void reload() {
        // Clearing comes first, so a missing, unreadable or malformed file leaves no kits at all;
        // an unreadable or malformed file is set aside, so the next save cannot write over it.
        // Keys are lowercased like every lookup, so a kit written with uppercase letters is found.
        kits.clear();
        try {
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                Map<String, Kit> m = gson.fromJson(json, new TypeToken<Map<String, Kit>>() {}.getType());
                if (m != null) m.forEach((n, k) -> kits.put(n.toLowerCase(), k));
            }
        } catch (Exception e) { plugin.setAside(file, e); }
    }

    private void save() {
        try {
            // Writes a snapshot copy of the concurrent map. A failed write is only logged, so the
            // file can lag behind the kits in memory.
            Files.write(file, gson.toJson(new LinkedHashMap<>(kits)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { plugin.log("Could not save kits.json: " + e); }
    }

    /** /kits [kit] -- liste oder claim. */
    public static class KitsCommand extends EssCommand {
        private final KitsModule m;

        /**
         * The claim form is attached as a usage variant, so the bare command lists kits and the
         * form with a kit name claims one.
         */
        public KitsCommand(FenmenexEssentials plugin, KitsModule m, String name) {
            super(plugin, "kits", name, "List kits or claim one: /" + name + " <kit>");
            this.m = m;
            addUsageVariant(new KitClaimCommand(plugin, m));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef pr, World w) {
            if (m.kits.isEmpty()) {
                ctx.sendMessage(plugin.messages().msg("kitListEmpty"));
                return;
            }
            // Names come out in the map's iteration order, which is not creation order, joined
            // with the separator string.
            ctx.sendMessage(plugin.messages().msg("kitListHeader",
                    "kits", String.join("&7, &e", new ArrayList<>(m.kits.keySet()))));
        }
    }

    public static class KitClaimCommand extends EssCommand {
        private final KitsModule m;
        private final RequiredArg<String> nameArg;

        public KitClaimCommand(FenmenexEssentials plugin, KitsModule m) {
            super(plugin, "kits", "Claim a kit");
            this.m = m;
            this.nameArg = withRequiredArg("kit", "Kit name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef pr, World w) {
            // claim sends its own messages, so its boolean result is not needed here.
            m.claim(ctx, store, ref, pr, ctx.get(nameArg));
        }
    }

    /** Gibt ein Kit serverseitig ohne Cooldown/One-Time-Checks. */
    public void giveKitRaw(PlayerRef pr, String name) {
        // Unknown names return silently. Nothing is recorded in PlayerData, so this neither starts
        // a cooldown nor uses up a one-time claim.
        Kit kit = kits.get(name.toLowerCase());
        if (kit == null) return;
        plugin.tp().runOnPlayerWorld(pr, (ref, store, w) -> {
            // This runs later on the player's world, so it re-checks that the entity still has a
            // Player component.
            if (store.getComponent(ref, Player.getComponentType()) == null) return;
            for (KitItem ki : kit.items) {
                // A failure on one item is swallowed, so an invalid item id skips that item while
                // the rest are still given.
                try { Player.giveItem(new ItemStack(ki.id, ki.quantity, null), ref, store); }
                catch (Exception ignored) {}
            }
        });
    }

    boolean claim(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                  PlayerRef pr, String name) {
        // Returns true only when items were given and the claim recorded. Each refusal sends a
        // message, except a missing Player component, which returns false silently.
        Kit kit = kits.get(name.toLowerCase());
        if (kit == null) {
            ctx.sendMessage(plugin.messages().msg("kitNotFound", "name", name));
            return false;
        }
        UUID uuid = pr.getUuid();
        PlayerData data = plugin.players().get(uuid);
        boolean isOp = plugin.isOp(uuid);

        // One-Time-Check
        if (kit.oneTime && data.kitOneTimeClaimed.contains(name.toLowerCase()) && !isOp) {
            ctx.sendMessage(plugin.messages().msg("kitAlreadyClaimed", "name", name));
            return false;
        }

        // Cooldown-Check
        if (kit.cooldownSeconds > 0 && !isOp) {
            Long last = data.kitLastClaim.get(name.toLowerCase());
            if (last != null) {
                // The 1000L keeps the product in long arithmetic, so large cooldowns do not
                // overflow int. Example: cooldown 3600 s with the last claim 1,000,000 ms ago
                // gives 3,600,000 − 1,000,000 = 2,600,000 ms remaining, shown as 2600 seconds.
                long remaining = (last + kit.cooldownSeconds * 1000L) - System.currentTimeMillis();
                if (remaining > 0) {
                    ctx.sendMessage(plugin.messages().msg("kitOnCooldown",
                            "name", name, "duration", InfoModule.duration(remaining / 1000)));
                    return false;
                }
            }
        }

        Player p = store.getComponent(ref, Player.getComponentType());
        if (p == null) return false;
        // Item failures are swallowed, and the claim below is recorded even if some or all items
        // failed to be given.
        for (KitItem ki : kit.items) {
            try { Player.giveItem(new ItemStack(ki.id, ki.quantity, null), ref, store); }
            catch (Exception ignored) {}
        }
        // The timestamp is stored on every successful claim, including ops' claims and kits with
        // no cooldown.
        data.kitLastClaim.put(name.toLowerCase(), System.currentTimeMillis());
        if (kit.oneTime) data.kitOneTimeClaimed.add(name.toLowerCase());
        plugin.players().markDirty(uuid);
        ctx.sendMessage(plugin.messages().msg("kitClaimed", "name", name));
        return true;
    }

    // -------------------------------------------------------------------------
    // /kitcreate — 3 Varianten mit optionalem cooldown + onetime
    //   /kitcreate <name>
    //   /kitcreate <name> <cooldown>
    //   /kitcreate <name> <cooldown> onetime
    // -------------------------------------------------------------------------

    public static class KitCreateCommand extends EssCommand {
        private final KitsModule m;
        private final RequiredArg<String> nameArg;

        /**
         * The two usage variants add the cooldown form and the cooldown-plus-onetime form under
         * the same command.
         */
        public KitCreateCommand(FenmenexEssentials plugin, KitsModule m, String name) {
            super(plugin, "kitcreate", name, "Create a kit from your current inventory");
            this.m = m;
            this.nameArg = withRequiredArg("name", "Kit name", ArgTypes.STRING);
            addUsageVariant(new KitCreateCooldownCommand(plugin, m));
            addUsageVariant(new KitCreateOnetimeCommand(plugin, m));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef pr, World w) {
            // The bare form creates a kit with no cooldown that can be claimed repeatedly.
            m.doKitCreate(ctx, store, ref, ctx.get(nameArg), 0, false);
        }
    }

    public static class KitCreateCooldownCommand extends EssCommand {
        private final KitsModule m;
        private final RequiredArg<String> nameArg;
        private final RequiredArg<Integer> cdArg;

        public KitCreateCooldownCommand(FenmenexEssentials plugin, KitsModule m) {
            super(plugin, "kitcreate", "Create a kit with a claim cooldown");
            this.m = m;
            this.nameArg = withRequiredArg("name", "Kit name", ArgTypes.STRING);
            this.cdArg = withRequiredArg("cooldown", "Cooldown in seconds", ArgTypes.INTEGER);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef pr, World w) {
            m.doKitCreate(ctx, store, ref, ctx.get(nameArg), ctx.get(cdArg), false);
        }
    }

    public static class KitCreateOnetimeCommand extends EssCommand {
        private final KitsModule m;
        private final RequiredArg<String> nameArg;
        private final RequiredArg<Integer> cdArg;
        private final RequiredArg<String> otArg;

        public KitCreateOnetimeCommand(FenmenexEssentials plugin, KitsModule m) {
            super(plugin, "kitcreate", "Create a one-time kit");
            this.m = m;
            this.nameArg = withRequiredArg("name", "Kit name", ArgTypes.STRING);
            this.cdArg = withRequiredArg("cooldown", "Cooldown in seconds", ArgTypes.INTEGER);
            this.otArg = withRequiredArg("onetime", "'onetime' = single claim", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef pr, World w) {
            // Any fourth word other than "onetime" (in any case) still creates the kit with the
            // given cooldown, just not as one-time.
            boolean oneTime = "onetime".equalsIgnoreCase(ctx.get(otArg));
            m.doKitCreate(ctx, store, ref, ctx.get(nameArg), ctx.get(cdArg), oneTime);
        }
    }

    void doKitCreate(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                     String name, int cooldownSeconds, boolean oneTime) {
        // Kit names follow the same validity rule as home names and reuse the home error message.
        if (!HomesModule.validName(name)) {
            ctx.sendMessage(plugin.messages().msg("homeInvalidName"));
            return;
        }
        Player p = store.getComponent(ref, Player.getComponentType());
        if (p == null) return;
        Inventory inv = p.getInventory();
        Kit kit = new Kit();
        // Hotbar then storage are copied slot by slot in that order. Stacks are not merged, so two
        // slots holding the same item become two entries.
        collect(inv.getHotbar(), kit);
        collect(inv.getStorage(), kit);
        if (kit.items.isEmpty()) {
            ctx.sendMessage(plugin.messages().msg("kitEmptyInventory"));
            return;
        }
        // Negative cooldowns are clamped, for example −5 becomes 0, meaning no cooldown.
        kit.cooldownSeconds = Math.max(0, cooldownSeconds);
        kit.oneTime = oneTime;
        // An existing kit with the same name is replaced without warning.
        kits.put(name.toLowerCase(), kit);
        save();
        ctx.sendMessage(plugin.messages().msg("kitCreated", "name", name, "count", String.valueOf(kit.items.size())));
    }

    private static void collect(ItemContainer container, Kit kit) {
        if (container == null) return;
        for (short i = 0; i < container.getCapacity(); i++) {
            ItemStack stack = container.getItemStack(i);
            // Null and empty slots are skipped, so the kit has one entry per occupied slot.
            if (stack == null || stack.isEmpty()) continue;
            kit.items.add(new KitItem(stack.getItemId(), stack.getQuantity()));
        }
    }

    public static class KitDeleteCommand extends EssCommand {
        private final KitsModule m;
        private final RequiredArg<String> nameArg;

        public KitDeleteCommand(FenmenexEssentials plugin, KitsModule m, String name) {
            super(plugin, "kitdelete", name, "Delete a kit");
            this.m = m;
            this.nameArg = withRequiredArg("name", "Kit name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef pr, World w) {
            String name = ctx.get(nameArg);
            // Only an actual removal triggers a save. Players' claim records for this name are
            // kept, so a recreated kit with the same name still honours earlier one-time claims
            // and timestamps.
            if (m.kits.remove(name.toLowerCase()) != null) {
                m.save();
                ctx.sendMessage(plugin.messages().msg("kitDeleted", "name", name));
            } else {
                ctx.sendMessage(plugin.messages().msg("kitNotFound", "name", name));
            }
        }
    }

    public void register() {
        // Each factory receives a name and passes it to the command, which also uses it in its
        // usage text.
        plugin.registerCommand("kits", name -> new KitsCommand(plugin, this, name));
        plugin.registerCommand("kitcreate", name -> new KitCreateCommand(plugin, this, name));
        plugin.registerCommand("kitdelete", name -> new KitDeleteCommand(plugin, this, name));
    }
}
