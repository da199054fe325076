package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.FlyMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.SavedMovementStates;
import com.hypixel.hytale.protocol.packets.player.SetMovementStates;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Paid movement and utility features: Fly &amp; Speed toggles plus Heal &amp; Repair (billed proportional to what
 * they restore). Fly is charged per minute only while the player is actually flying; Speed is charged per minute
 * while active. Operators use all features for free.
 *
 * <p>Speed raises the per-player {@code MovementSettings.baseSpeed} to the default base speed × the configured
 * factor (floored at 1 so the boost never makes a player slower). The fly/speed flags live on {@link PlayerData}
 * and are restored on join.
 */
public class MovementModule {

    private final FenmenexEssentials plugin;

    public MovementModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    public void register() {
        plugin.registerCommand("fly",    name -> new FlyCommand(plugin, this, name));
        plugin.registerCommand("speed",  name -> new SpeedCommand(plugin, this, name));
        plugin.registerCommand("heal",   name -> new HealCommand(plugin, this, name));
        plugin.registerCommand("repair", name -> new RepairCommand(plugin, this, name));
        // Suicide needs no module state, so it gets only the plugin.
        plugin.registerCommand("suicide", name -> new SuicideCommand(plugin, name));
    }

    // ---- persistence ----------

    /** Restores fly/speed after a join. The movement component may not be ready yet, so the reapply
     * is retried every 3 seconds (at most 10 retries) until its settings are loaded. */
    public void onJoin(PlayerRef playerRef, PlayerData data) {
        if (!data.flying && !data.speedBoost) return; // nothing to restore
        reapplyWhenReady(playerRef, 0);
    }

    private void reapplyWhenReady(PlayerRef playerRef, int attempt) {
        // The 3 second delay applies before every attempt, including the first.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                // The player left, so the retry chain ends here.
                if (!playerRef.isValid()) return;
                PlayerData data = plugin.players().get(playerRef.getUuid());
                // PlayerData is re-read on every attempt so a toggle-off during the retry delay
                // cancels the restore.
                if (!data.flying && !data.speedBoost) return; // toggled off in the meantime
                plugin.tp().runOnPlayerWorld(playerRef, (ref, store, world) -> {
                    MovementManager mm = store.getComponent(ref, MovementManager.getComponentType());
                    // Settings not loaded yet (mass still 0): retry later.
                    if (mm == null || mm.getSettings().mass == 0f) {
                        // Retries stop after attempt 10, so the restore runs at most 11 times,
                        // roughly 33 seconds after the join. If settings never load, the flags
                        // stay set on PlayerData and nothing is reapplied.
                        if (attempt < 10) reapplyWhenReady(playerRef, attempt + 1);
                        return;
                    }
                    if (data.flying)     setFly(playerRef, ref, store, true);
                    if (data.speedBoost) setSpeed(playerRef, ref, store, true);
                });
            } catch (Exception ignored) {}
        }, 3L, TimeUnit.SECONDS);
    }

    /**
     * Sets the fly flag. {@code FlyMode.Allowed} = flight possible; {@code FlyMode.Disabled} = no flight.
     * When disabling, the saved movement states are reset as well.
     */
    void setFly(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store, boolean enable) {
        MovementManager mm = store.getComponent(ref, MovementManager.getComponentType());
        if (mm == null) return;
        mm.getSettings().fly = enable ? FlyMode.Allowed : FlyMode.Disabled;
        // New settings are sent before the saved movement states are reset.
        mm.update(playerRef.getPacketHandler());
        // Reset the saved movement states only when turning flight off.
        if (!enable) playerRef.getPacketHandler().write(new SetMovementStates(new SavedMovementStates(false)));
    }

    /**
     * Sets/removes the speed boost by setting the per-player {@code baseSpeed} to the default base speed
     * × factor (or back to the default when disabled), then sends the updated settings.
     */
    void setSpeed(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store, boolean enable) {
        MovementManager mm = store.getComponent(ref, MovementManager.getComponentType());
        if (mm == null) return;
        MovementSettings s = mm.getSettings(); // we only change baseSpeed
        // Example: factor 0.5 becomes 1.0, which makes the boost a no-op, while factor 1.5 gives
        // 1.5 × the default base speed.
        float f = Math.max(1.0f, plugin.config().paidFeatures.speed.factor); // capped BELOW to 1.0 → NEVER slower than default
        // Scales the default base speed, not the current one, so enabling twice (for example a
        // join restore followed by /speed) gives the same value instead of compounding.
        s.baseSpeed = MovementConfig.DEFAULT_MOVEMENT.getBaseSpeed()
                * (enable ? f : 1.0f); // OFF = back to default
        mm.update(playerRef.getPacketHandler());
    }

    // ---- state lookup (for commands/UI) ------------------------------------

    public boolean flyActive(UUID uuid) {
        // Players with no loaded data report inactive.
        PlayerData d = plugin.players().getIfExists(uuid);
        return d != null && d.flying;
    }

    public boolean speedActive(UUID uuid) {
        PlayerData d = plugin.players().getIfExists(uuid);
        return d != null && d.speedBoost;
    }

    // ---- commands ------------------------------------------------------

    /** /fly — toggles flight (billed per minute of being in the air). OP (admin) = free. */
    public void toggleFly(PlayerRef playerRef) {
        EssConfig.FlyFeature f = plugin.config().paidFeatures.fly;
        boolean admin = plugin.isOp(playerRef.getUuid());
        if (!admin && !f.enabled) { playerRef.sendMessage(plugin.messages().msg("featureNotEnabled")); return; }
        PlayerData data = plugin.players().get(playerRef.getUuid());
        // The flag is flipped and saved before the world task runs. billMinute reads this flag to
        // decide whether to bill.
        boolean enable = !data.flying;
        data.flying = enable;
        plugin.players().markDirty(playerRef.getUuid());
        // The flight cost is billed per minute in billMinute, only while the player is airborne.
        plugin.tp().runOnPlayerWorld(playerRef, (ref, store, world) -> setFly(playerRef, ref, store, enable));
        // Enabling flight never checks the balance. The first charge comes from billMinute, and
        // only when the player is airborne.
        if (enable && !admin && f.costPerMinute > 0) {
            playerRef.sendMessage(plugin.messages().msg("flyEnabledPaid",
                    "cost", String.valueOf(f.costPerMinute), "currency", plugin.economy().currency()));
        } else {
            playerRef.sendMessage(plugin.messages().msg(enable ? "flyEnabled" : "flyDisabled"));
        }
    }

    /** /speed — toggles the speed boost (billed per minute). OP (admin) = free. */
    public void toggleSpeed(PlayerRef playerRef) {
        EssConfig.SpeedFeature f = plugin.config().paidFeatures.speed;
        boolean admin = plugin.isOp(playerRef.getUuid());
        if (!admin && !f.enabled) { playerRef.sendMessage(plugin.messages().msg("featureNotEnabled")); return; }
        PlayerData data = plugin.players().get(playerRef.getUuid());
        boolean enable = !data.speedBoost;
        // On activation: charge the first minute (not enough money = no activation).
        if (enable && !admin && f.costPerMinute > 0) {
            // Payment happens before the flag changes, so on failure speedBoost and baseSpeed stay
            // as they were.
            if (!plugin.economy().withdraw(playerRef.getUuid(), f.costPerMinute)) {
                playerRef.sendMessage(plugin.messages().msg("featureNoMoney",
                        "cost", String.valueOf(f.costPerMinute), "currency", plugin.economy().currency()));
                return;
            }
            playerRef.sendMessage(plugin.messages().msg("speedEnabledPaid", "factor", String.valueOf(f.factor),
                    "cost", String.valueOf(f.costPerMinute), "currency", plugin.economy().currency()));
        } else {
            playerRef.sendMessage(plugin.messages().msg(enable ? "speedEnabled" : "speedDisabled"));
        }
        // Disabling always reaches this line, and enabling reaches it only when the player is an
        // operator, paid, or the feature costs nothing.
        data.speedBoost = enable;
        plugin.players().markDirty(playerRef.getUuid());
        plugin.tp().runOnPlayerWorld(playerRef, (ref, store, world) -> setSpeed(playerRef, ref, store, enable));
    }

    /**
     * /heal — BILLED PROPORTIONAL: cost = {@code costFullHeal} × (missing / maximum health).
     * A barely hurt one pays little, half dead pays half. Heals to full max health.
     */
    public void healPaid(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        EssConfig.HealFeature f = plugin.config().paidFeatures.heal;
        boolean admin = plugin.isOp(playerRef.getUuid());
        if (!admin && !f.enabled) { playerRef.sendMessage(plugin.messages().msg("featureNotEnabled")); return; }
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) return;
        EntityStatValue hp = stats.get(DefaultEntityStatTypes.getHealth());
        if (hp == null) return;
        float max = hp.getMax();
        // Clamped at 0 so health above max never yields a negative cost.
        float missing = Math.max(0f, max - hp.get());
        // The small threshold keeps float rounding from producing a charge when health is
        // effectively full.
        if (missing <= 0.001f) { playerRef.sendMessage(plugin.messages().msg("healAlreadyFull")); return; } // pay nothing if already full
        long cost = 0; // OP = free
        // The max > 0 check keeps the ratio below from dividing by zero. Such a heal is then free.
        if (!admin && f.costFullHeal > 0 && max > 0f) {
            // Example: costFullHeal 100, max 20, health 17.5 gives missing 2.5, ratio 0.125 and
            // cost 12.5, which rounds up to 13. Any damage above the threshold costs at least 1
            // when costFullHeal is positive.
            cost = (long) Math.ceil(f.costFullHeal * missing / max); // 25% missing = 25% of costFullHeal
            if (!plugin.economy().withdraw(playerRef.getUuid(), cost)) {
                playerRef.sendMessage(plugin.messages().msg("featureNoMoney",
                        "cost", String.valueOf(cost), "currency", plugin.economy().currency()));
                return;
            }
        }
        // Runs only after a successful withdrawal. A failed payment returns above and leaves
        // health unchanged.
        stats.maximizeStatValue(DefaultEntityStatTypes.getHealth());
        // Cost is 0 for operators or when costFullHeal is 0, which selects the free-heal message.
        playerRef.sendMessage(plugin.messages().msg(cost > 0 ? "healPaid" : "healSuccess",
                "cost", String.valueOf(cost), "currency", plugin.economy().currency()));
    }

    /**
     * /repair — BILLED PROPORTIONAL: cost = {@code costFullRepair} × (damaged / maximum durability).
     * Repairs the item in the active hotbar slot (ItemContainer.replaceItemStackInSlot + ItemStack.withDurability).
     */
    public void repairPaid(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        EssConfig.RepairFeature f = plugin.config().paidFeatures.repair;
        boolean admin = plugin.isOp(playerRef.getUuid());
        if (!admin && !f.enabled) { playerRef.sendMessage(plugin.messages().msg("featureNotEnabled")); return; }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        Inventory inv = player.getInventory();
        ItemContainer hotbar = inv.getHotbar();
        // The active slot index is narrowed to short for the container calls.
        short slot = (short) inv.getActiveHotbarSlot();
        ItemStack item = hotbar.getItemStack(slot);
        // Items with no positive maximum durability count as not repairable.
        if (item == null || item.isEmpty() || item.getMaxDurability() <= 0) {
            playerRef.sendMessage(plugin.messages().msg("repairNoItem")); return;
        }
        double missing = item.getMaxDurability() - item.getDurability();
        if (missing <= 0.001) { playerRef.sendMessage(plugin.messages().msg("repairAlreadyFull")); return; }
        long cost = 0; // OP = free
        if (!admin && f.costFullRepair > 0) {
            // Example: costFullRepair 50, max durability 300, durability 200 gives 50 × 100/300 =
            // 16.67, charged as 17.
            cost = (long) Math.ceil(f.costFullRepair * missing / item.getMaxDurability()); // 25% hurt = 25% of costFullRepair
            if (!plugin.economy().withdraw(playerRef.getUuid(), cost)) {
                playerRef.sendMessage(plugin.messages().msg("featureNoMoney",
                        "cost", String.valueOf(cost), "currency", plugin.economy().currency()));
                return;
            }
        }
        // The item is restored only after payment succeeds, and durability is set to the item's
        // own maximum.
        hotbar.replaceItemStackInSlot(slot, item, item.withDurability(item.getMaxDurability()));
        playerRef.sendMessage(plugin.messages().msg(cost > 0 ? "repairPaid" : "repairSuccess",
                "cost", String.valueOf(cost), "currency", plugin.economy().currency()));
    }

    /**
     * Per-minute billing for all online non-OP players: an active speed boost is always charged;
     * flight only when the player is actually airborne. If the player can't pay, the feature is switched off.
     */
    public void billMinute() {
        EssConfig.PaidFeatures p = plugin.config().paidFeatures;
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            // A failure for one player is swallowed so the remaining players are still billed.
            try {
                UUID u = playerRef.getUuid();
                // Operators are skipped entirely, so their flags are never billed or switched off.
                if (plugin.isOp(u)) continue; // Operators = free
                PlayerData data = plugin.players().get(u);

                // Speed: active = bill. No money = off.
                if (data.speedBoost && p.speed.costPerMinute > 0) {
                    if (plugin.economy().withdraw(u, p.speed.costPerMinute)) {
                        // ok
                    } else {
                        // The flag is cleared and persisted before the world task resets
                        // baseSpeed, so the next billing pass skips this player.
                        data.speedBoost = false;
                        plugin.players().markDirty(u);
                        plugin.tp().runOnPlayerWorld(playerRef, (ref, store, world) -> setSpeed(playerRef, ref, store, false));
                        playerRef.sendMessage(plugin.messages().msg("speedNoMoneyOff",
                                "cost", String.valueOf(p.speed.costPerMinute), "currency", plugin.economy().currency()));
                    }
                }

                // Fly: billed only while the player is actually flying.
                if (data.flying && p.fly.costPerMinute > 0) {
                    // Fly billing happens inside the world callback, so it completes after this
                    // loop has moved on, unlike speed billing, which withdraws immediately.
                    plugin.tp().runOnPlayerWorld(playerRef, (ref, store, world) -> {
                        MovementStatesComponent msc = store.getComponent(ref,
                                MovementStatesComponent.getComponentType());
                        MovementStates st = msc != null ? msc.getMovementStates() : null;
                        // A player with flight allowed but standing on the ground pays nothing
                        // this minute and keeps the fly flag.
                        if (st == null || !st.flying) return; // not flying → no charge
                        if (plugin.economy().withdraw(u, p.fly.costPerMinute)) {
                            // ok
                        } else {
                            // PlayerData is looked up again here because this runs later on the
                            // player's world.
                            plugin.players().get(u).flying = false;
                            plugin.players().markDirty(u);
                            setFly(playerRef, ref, store, false);
                            playerRef.sendMessage(plugin.messages().msg("flyNoMoney",
                                    "cost", String.valueOf(p.fly.costPerMinute), "currency", plugin.economy().currency()));
                        }
                    });
                }
            } catch (Exception ignored) {}
        }
    }

    // ---- commands ------------------------------------------------------

    public static class FlyCommand extends EssCommand {
        private final MovementModule mm;
        public FlyCommand(FenmenexEssentials p, MovementModule mm, String name) {
            super(p, "fly", name, "Toggle flight on/off (billed per minute of actual flying)");
            this.mm = mm;
        }
        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
            mm.toggleFly(player);
        }
    }

    public static class SpeedCommand extends EssCommand {
        private final MovementModule mm;
        public SpeedCommand(FenmenexEssentials p, MovementModule mm, String name) {
            super(p, "speed", name, "Toggle the speed boost on/off (billed per minute)");
            this.mm = mm;
        }
        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
            mm.toggleSpeed(player);
        }
    }

    public static class HealCommand extends EssCommand {
        private final MovementModule mm;
        public HealCommand(FenmenexEssentials p, MovementModule mm, String name) {
            super(p, "heal", name, "Heal yourself (cost proportional to missing health)");
            this.mm = mm;
        }
        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
            mm.healPaid(player, ref, store);
        }
    }

    public static class RepairCommand extends EssCommand {
        private final MovementModule mm;
        public RepairCommand(FenmenexEssentials p, MovementModule mm, String name) {
            super(p, "repair", name, "Repair the held item (cost proportional to damage)");
            this.mm = mm;
        }
        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
            mm.repairPaid(player, ref, store);
        }
    }

    /**
     * /suicide — kills the player by setting their health to 0.
     */
    public static class SuicideCommand extends EssCommand {
        public SuicideCommand(FenmenexEssentials p, String name) { super(p, "suicide", name, "End your own life"); }
        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
            if (!plugin.tp().gateInstant(player, key)) return; // deliberately no warmup
            EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
            if (stats == null) return;
            stats.setStatValue(DefaultEntityStatTypes.getHealth(), 0f); // health 0 = death
            ctx.sendMessage(plugin.messages().msg("suicideDone"));
        }
    }
}
