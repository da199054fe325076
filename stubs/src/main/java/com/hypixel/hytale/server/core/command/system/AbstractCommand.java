// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A command: a name, required arguments, other usages of the same name (usage variants) and subcommands. A
 * command that did not call requireNoPermission may only be run by operators and the console.
 */
public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private final List<AbstractCommand> variants = new ArrayList<>();
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private boolean permissionRequired = true;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /** A usage variant: it has only a description and is reached through the command it is added to. */
    protected AbstractCommand(String description) { this(null, description); }

    public String getName() { return name; }

    public String getDescription() { return description; }

    protected void requireNoPermission() { permissionRequired = false; }

    public void addUsageVariant(AbstractCommand variant) { variants.add(variant); }

    public void addSubCommand(AbstractCommand command) { subCommands.put(command.getName().toLowerCase(), command); }

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(argName, type);
        args.add(arg);
        return arg;
    }

    public List<RequiredArg<?>> getArgs() { return args; }

    public List<AbstractCommand> getVariants() { return variants; }

    public AbstractCommand getSubCommand(String word) { return subCommands.get(word.toLowerCase()); }

    public boolean mayRun(CommandSender sender) {
        return !permissionRequired || !(sender instanceof PlayerRef p)
                || PermissionsModule.get().hasPermission(p.getUuid(), "*");
    }

    /** Runs the command with its parsed arguments; the future completes when it has run. */
    public abstract CompletableFuture<Void> run(CommandContext context);
}
