/*
 * Starts the server in a temporary directory and checks how the plugin treats config.json. Each
 * test either seeds the file before the start or edits it while the server runs, then reads it
 * back or sends console commands. The server must be stopped before the file is read, so that what
 * it wrote has reached the disk.
 */
package de.fenmenex.pets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class ConfigTest {
    @TempDir
    Path dir;

    @Test
    void startWritesTheWholeRosterAndKeepsEditedValuesWithinTheirFloors() throws Exception {
        // Two values are seeded below their floors and Bunny is disabled. After the start,
        // maxOwnedPets is expected to rise from 0 to 1 and followTeleportDistance from 3 to 5,
        // while shopAppearance stays as given.
        Console.writeConfig(dir, "{\"maxOwnedPets\": 0, \"followTeleportDistance\": 3, \"shopAppearance\": \"Kweebec_Elder\","
                + " \"creatures\": {\"Bunny\": {\"enabled\": false}}}");
        try (Console console = new Console(dir)) {
            // Stopping lets the server exit before the file is read. close afterwards only
            // forcibly destroys a process that has already ended.
            console.stop();
        }
        JsonObject config = Console.config(dir);
        assertEquals(1, config.get("maxOwnedPets").getAsInt());
        assertEquals(5, config.get("followTeleportDistance").getAsInt());
        assertEquals("Kweebec_Elder", config.get("shopAppearance").getAsString());
        JsonObject creatures = config.getAsJsonObject("creatures");
        // The one seeded creature is expected to grow into a roster of 154, with 110 enabled. That
        // is one below the 111 enabled in an unedited start, because Bunny was seeded as disabled.
        assertEquals(154, creatures.size());
        assertEquals(110, creatures.entrySet().stream().filter(e -> enabled(e.getValue())).count());
        JsonObject bunny = creatures.getAsJsonObject("Bunny");
        assertFalse(bunny.get("enabled").getAsBoolean());
        // Bunny keeps its edited enabled flag, and the fields it lacked are filled in: item
        // payment, 3 items and 1000 money.
        assertEquals("items", bunny.get("paymentType").getAsString());
        assertEquals(3, bunny.get("itemAmount").getAsInt());
        assertEquals(1000, bunny.get("money").getAsLong());
    }

    @Test
    void anUnreadableConfigFileIsLeftForTheAdminToMend() throws Exception {
        // The JSON is cut off inside the creatures object, so it cannot be parsed. The test
        // expects the plugin to leave this text exactly as written.
        String broken = "{\"maxOwnedPets\": 4,\n \"creatures\": {";
        Console.writeConfig(dir, broken);
        try (Console console = new Console(dir)) {
            console.stop();
        }
        assertEquals(broken, Files.readString(Console.data(dir).resolve("config.json")));
    }

    @Test
    void reloadReadsTheEditedFileForOperatorsOnly() throws Exception {
        try (Console console = new Console(dir)) {
            console.send("join Ann", "join Bob", "op Ann");
            assertTrue(console.send("Ann /gpets reload").contains("[Ann] FenmenexPets config reloaded. Enabled pets: 111\n"));
            Path file = Console.data(dir).resolve("config.json");
            // replaceFirst flips only the first enabled creature, so the count must drop by
            // exactly one, from 111 to 110. That only happens if reload reads the file again.
            Files.writeString(file, Files.readString(file).replaceFirst("\"enabled\": true", "\"enabled\": false"));
            assertTrue(console.send("Ann /gpets reload").contains("[Ann] FenmenexPets config reloaded. Enabled pets: 110\n"));
            // Bob is not an operator, so the whole output must be the refusal line alone.
            String refused = console.send("Bob /gpets reload");
            assertEquals("[Bob] OP only.\n", refused);
            console.stop();
        }
    }

    private static boolean enabled(JsonElement creature) { return creature.getAsJsonObject().get("enabled").getAsBoolean(); }
}
