// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.accesscontrol;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Asked before a player joins; a provider that answers with a message refuses the join. */
public class AccessControlModule {
    private static volatile AccessControlModule instance = new AccessControlModule();

    private final List<Function<UUID, CompletableFuture<Optional<Message>>>> providers = new CopyOnWriteArrayList<>();

    public static AccessControlModule get() { return instance; }

    public static void reset() { instance = new AccessControlModule(); }

    public void registerAccessProvider(Function<UUID, CompletableFuture<Optional<Message>>> provider) {
        providers.add(provider);
    }

    /** The first refusal any provider gives, or empty when the player may join. */
    public Optional<Message> check(UUID uuid) {
        for (Function<UUID, CompletableFuture<Optional<Message>>> provider : providers) {
            Optional<Message> refusal = provider.apply(uuid).join();
            if (refusal.isPresent()) return refusal;
        }
        return Optional.empty();
    }
}
