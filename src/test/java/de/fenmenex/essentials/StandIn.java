package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.fail;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import standin.StandInServer;

/** Drives the stand-in server with the plugin as a player would: console lines in, printed lines out. */
final class StandIn implements AutoCloseable {
    final Path dir;
    private final List<String> lines = new ArrayList<>();
    private final StandInServer server;
    private int mark;

    /** Starts the server on a data folder; config is JSON written to config.json first (or null). */
    StandIn(Path dir, String config, String... options) throws Exception {
        this.dir = dir;
        if (config != null) {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("config.json"), config);
        }
        HytaleServer.setOutput(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                synchronized (lines) {
                    lines.add(new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
                line.setLength(0);
            }
        }, true, StandardCharsets.UTF_8));
        List<String> opts = List.of(options);
        server = new StandInServer(dir, List.of(), opts.contains("merchant"), opts.contains("vault"));
        server.start();
    }

    /** Runs console lines; what they print is looked at from here on. */
    StandIn run(String... consoleLines) {
        synchronized (lines) {
            mark = lines.size();
        }
        for (String line : consoleLines) server.handle(line);
        return this;
    }

    /** Waits up to the given seconds for a line (since the last run) containing the text. */
    String await(String text, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            for (String line : since()) if (line.contains(text)) return line;
            sleep(50);
        } while (System.currentTimeMillis() < end);
        fail("no line with '" + text + "' in:\n" + String.join("\n", since()));
        return null;
    }

    /** The line (since the last run) containing the text must be there now. */
    String saw(String text) { return await(text, 0); }

    boolean printed(String text) {
        for (String line : since()) if (line.contains(text)) return true;
        return false;
    }

    /** How many lines (since the last run) match the regex. */
    long count(String regex) {
        Pattern p = Pattern.compile(regex);
        return since().stream().filter(l -> p.matcher(l).find()).count();
    }

    List<String> since() {
        synchronized (lines) {
            return new ArrayList<>(lines.subList(mark, lines.size()));
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() { server.stop(); }
}
