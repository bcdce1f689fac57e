/*
 * Launches the server main class in a child JVM with the test classpath and a data directory, then
 * drives it through console lines. send writes the lines followed by a block query at 0 0 0, and
 * collects stdout until that query's answer appears, so each call returns only the output of its
 * own lines. stop writes stop, closes stdin and drains stdout to its end, so send cannot be used
 * after it. The static helpers locate and read the plugin's files under the directory.
 */
package de.fenmenex.pets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in server with the plugin, started in its own JVM and driven by console lines. */
final class Console implements AutoCloseable {
    /**
     * The marker is an ordinary block query. Its answer starts with "block 0 0 0:", and that
     * answer ends collection in send without being included in the result.
     */
    private static final String MARK = "block 0 0 0";
    private final Process process;
    private final BufferedReader out;
    private final Writer in;

    /**
     * Options go after --dir, for example "--economy", "vault" in the money tests.
     */
    Console(Path dir, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.hypixel.hytale.server.core.HytaleServer",
                "--dir", dir.toString()));
        command.addAll(List.of(options));
        // stderr is inherited by the test process, so only stdout is parsed by send and stop.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Sends the lines; answers what was printed until they were all handled. */
    String send(String... lines) throws IOException {
        in.write(String.join("\n", lines) + "\n" + MARK + "\n");
        in.flush();
        StringBuilder printed = new StringBuilder();
        // Reading stops at the marker's answer. If the process ends first, readLine returns null
        // and whatever was read so far is returned.
        for (String line; (line = out.readLine()) != null && !line.startsWith(MARK + ":"); ) printed.append(line).append('\n');
        return printed.toString();
    }

    /** Sends stop; answers what was printed until the server exited. */
    String stop() throws Exception {
        in.write("stop\n");
        // Closing stdin ends the server's input, so the loop below reads until stdout reaches its
        // end.
        in.close();
        StringBuilder printed = new StringBuilder();
        for (String line; (line = out.readLine()) != null; ) printed.append(line).append('\n');
        // Waits at most 30 seconds for the process to exit once its output has closed.
        process.waitFor(30, TimeUnit.SECONDS);
        return printed.toString();
    }

    @Override
    public void close() { process.destroyForcibly(); }

    /** The number of the last printed page binding whose event data is the given one. */
    static int binding(String printed, String data) {
        // The pattern matches a line such as "(12) #BuyBtnSlot[0] Action=buy Index=0" with data
        // "Action=buy Index=0", which yields 12. Quoting makes the spaces and "=" match literally.
        // The required newline keeps "Index=1" from matching "Index=10". The loop keeps the last
        // match, so a page printed again later in the same output wins.
        Matcher m = Pattern.compile("\\((\\d+)\\) [^\\n]* " + Pattern.quote(data) + "\\n").matcher(printed);
        int n = -1;
        while (m.find()) n = Integer.parseInt(m.group(1));
        if (n < 0) throw new AssertionError("no binding " + data);
        return n;
    }

    static Path data(Path dir) { return dir.resolve("mods/Fenmenex_FenmenexPets"); }

    static JsonObject config(Path dir) throws IOException {
        return JsonParser.parseString(Files.readString(data(dir).resolve("config.json"))).getAsJsonObject();
    }

    static void writeConfig(Path dir, String json) throws IOException {
        Files.createDirectories(data(dir));
        Files.writeString(data(dir).resolve("config.json"), json);
    }

    static Path playerPath(Path dir, String name) {
        // The file is named by the name-based UUID of the player name's UTF-8 bytes, so the same
        // name always gives the same path.
        return data(dir).resolve("data/" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)) + ".json");
    }

    static String playerFile(Path dir, String name) throws IOException { return Files.readString(playerPath(dir, name)); }

    static String shopsFile(Path dir) throws IOException { return Files.readString(data(dir).resolve("shops.json")); }
}
