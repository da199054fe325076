// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The command registry and dispatcher: the command by name, a subcommand by the next word, then the usage whose
 * argument count fits (a greedy last argument takes the rest of the line).
 */
public class CommandManager {
    private static volatile CommandManager instance = new CommandManager();

    private final Map<String, AbstractCommand> registrations = new ConcurrentHashMap<>();

    public static CommandManager get() { return instance; }

    public static void reset() { instance = new CommandManager(); }

    public Map<String, AbstractCommand> getCommandRegistration() { return registrations; }

    public void register(AbstractCommand command) {
        String key = command.getName().toLowerCase();
        if (registrations.putIfAbsent(key, command) != null) {
            throw new IllegalArgumentException("command /" + key + " is already registered");
        }
    }

    public CompletableFuture<Void> handleCommand(CommandSender sender, String commandLine) {
        List<String> words = new ArrayList<>(Arrays.asList(commandLine.trim().split("\\s+")));
        String name = words.remove(0).toLowerCase();
        AbstractCommand command = registrations.get(name);
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + name));
            return CompletableFuture.completedFuture(null);
        }
        while (!words.isEmpty() && command.getSubCommand(words.get(0)) != null) {
            command = command.getSubCommand(words.remove(0));
        }
        AbstractCommand usage = pickUsage(command, words);
        if (usage == null) {
            sender.sendMessage(Message.raw("Wrong number of arguments for /" + name + ": " + command.getDescription()));
            return CompletableFuture.completedFuture(null);
        }
        if (!usage.mayRun(sender)) {
            sender.sendMessage(Message.raw("You don't have permission to run /" + name + "."));
            return CompletableFuture.completedFuture(null);
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        List<RequiredArg<?>> args = usage.getArgs();
        for (int i = 0; i < args.size(); i++) {
            RequiredArg<?> arg = args.get(i);
            String text = arg.getType().isGreedy() ? String.join(" ", words.subList(i, words.size())) : words.get(i);
            try {
                values.put(arg, arg.getType().parse(text));
            } catch (RuntimeException e) {
                sender.sendMessage(Message.raw("'" + text + "' is not a valid " + arg.getType().getName()
                        + " for <" + arg.getName() + ">."));
                return CompletableFuture.completedFuture(null);
            }
        }
        return usage.run(new CommandContext(sender, values));
    }

    /** The usage with exactly as many arguments as words, else one whose greedy last argument takes the rest. */
    private static AbstractCommand pickUsage(AbstractCommand command, List<String> words) {
        List<AbstractCommand> usages = new ArrayList<>();
        usages.add(command);
        usages.addAll(command.getVariants());
        for (AbstractCommand usage : usages) {
            if (usage.getArgs().size() == words.size()) return usage;
        }
        for (AbstractCommand usage : usages) {
            List<RequiredArg<?>> args = usage.getArgs();
            if (!args.isEmpty() && args.get(args.size() - 1).getType().isGreedy() && words.size() > args.size()) {
                return usage;
            }
        }
        return null;
    }
}
