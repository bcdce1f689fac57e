/*
 * Checks pets as NPCs once they are bought: the call, dismiss, release and list commands,
 * following and teleporting to the owner, leaving and returning with the owner across joins,
 * restarts and worlds, removal of untracked pet NPCs, hearts on interaction, setting aside a
 * broken player file, and the auto-save.
 */
package de.fenmenex.pets;

import static de.fenmenex.pets.Console.binding;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class PetsInWorldTest {
    @TempDir
    Path dir;

    /** Ann joins and buys the first creature of the shop for the given index. */
    private static void buy(Console console, int index) throws IOException {
        // Each call gives 3 essences, the default item price, so each buy is paid exactly. The
        // short wait lets the pet spawn.
        String shop = console.send("give Ann Ingredient_Life_Essence_Concentrated 3", "Ann /gpets shop");
        console.send("click Ann " + binding(shop, "Action=buy Index=" + index), "wait 0.3");
    }

    @Test
    void commandsCallDismissReleaseAndListPets() throws Exception {
        try (Console console = new Console(dir)) {
            console.send("join Ann");
            buy(console, 0);
            // The lower-case "bunny_1" still finds Bunny_1, so name lookup ignores case here.
            String list = console.send("Ann /gpets list", "Ann /gpets dismiss bunny_1", "entities", "Ann /gpets list");
            assertTrue(list.contains("[Ann] === Your Pets (1/10) ===\n[Ann]   Bunny_1 (Bunny) [ACTIVE]\n"));
            assertTrue(list.contains("[Ann] Dismissed Bunny_1.\n0 NPCs\n"));
            assertTrue(list.contains("[Ann]   Bunny_1 (Bunny) [IDLE]\n"));
            String called = console.send("Ann /gpets call Bunny_1", "entities");
            assertTrue(called.contains("[Ann] Summoned Bunny_1.\n"));
            assertTrue(called.contains("appearance=Bunny"));
            String released = console.send("Ann /gpets release Bunny_1", "entities", "Ann /gpets list");
            assertTrue(released.contains("[Ann] Released Bunny_1.\n0 NPCs\n[Ann] You have no pets. Buy one at a Pet Shop!\n"));
            console.stop();
        }
    }

    @Test
    void commandsRefuseUnknownMissingAndWrongStatePets() throws Exception {
        try (Console console = new Console(dir)) {
            console.send("join Ann");
            buy(console, 0);
            buy(console, 1);
            // call and release report a missing pet with different texts, and a missing name
            // argument gives the usage line.
            assertEquals("[Ann] Pet not found. /gpets list\n", console.send("Ann /gpets call Fox_1"));
            assertEquals("[Ann] Pet not found.\n", console.send("Ann /gpets release Fox_1"));
            assertEquals("[Ann] Usage: /gpets call <name>\n", console.send("Ann /gpets call"));
            assertEquals("[Ann] Usage: /gpets dismiss <name>\n", console.send("Ann /gpets dismiss"));
            // Bunny was bought first and came out; Rabbit was bought while Bunny was out and so
            // stays idle.
            assertEquals("[Ann] That pet is already out.\n", console.send("Ann /gpets call Bunny_1"));
            assertEquals("[Ann] That pet is not out.\n", console.send("Ann /gpets dismiss Rabbit_1"));
            assertEquals("[Ann] You can only have one pet out. Dismiss it first.\n", console.send("Ann /gpets call Rabbit_1"));
            console.stop();
        }
    }

    @Test
    void aPetFartherThanTheFollowDistanceIsTeleportedToItsOwner() throws Exception {
        try (Console console = new Console(dir)) {
            console.send("join Ann");
            buy(console, 0);
            // After Ann jumps 40 blocks, the pet is expected at 40.00 64.00 2.50, 2.5 blocks from
            // her in z. After a further 15-block move it must not have moved, so that gap does not
            // trigger another teleport.
            String far = console.send("tp Ann 40 64 0", "wait 3", "entities");
            assertTrue(far.contains("pos=40.00 64.00 2.50 yaw=0 target=Ann\n"));
            String near = console.send("tp Ann 55 64 0", "wait 3", "entities");
            assertTrue(near.contains("pos=40.00 64.00 2.50 yaw=0 target=Ann\n"));
            console.stop();
        }
    }

    @Test
    void theActivePetLeavesWithItsOwnerAndComesBackOnJoinAndRestart() throws Exception {
        try (Console console = new Console(dir)) {
            console.send("join Ann");
            buy(console, 0);
            // Leaving removes the NPC but keeps the pet marked active, which is what brings it
            // back on the next join.
            assertEquals("0 NPCs\n", console.send("leave Ann", "entities"));
            assertTrue(Console.playerFile(dir, "Ann").contains("\"isActive\": true"));
            assertTrue(console.send("join Ann", "wait 3", "entities").contains("appearance=Bunny pos="));
            console.stop();
        }
        // The active flag survives the stop, so the new server spawns Bunny when Ann joins.
        assertTrue(Console.playerFile(dir, "Ann").contains("\"isActive\": true"));
        try (Console console = new Console(dir)) {
            String back = console.send("join Ann", "wait 3", "entities");
            assertTrue(back.matches("(?s).*appearance=Bunny pos=\\S+ 64\\.00 \\S+ yaw=0 target=Ann\n1 NPCs\n.*"));
            console.stop();
        }
    }

    @Test
    void anActivePetFollowsItsOwnerIntoAnotherWorld() throws Exception {
        try (Console console = new Console(dir)) {
            console.send("join Ann");
            buy(console, 0);
            // Ann moves to the Nether world. The regex covers the whole output: 0 NPCs in the
            // default world, then Bunny following Ann in the Nether.
            String moved = console.send("join Ann Nether", "wait 3", "entities", "entities Nether");
            assertTrue(moved.matches("(?s)0 NPCs\n.*appearance=Bunny pos=\\S+ 64\\.00 \\S+ yaw=0 target=Ann\n1 NPCs\n"));
            console.stop();
        }
    }

    @Test
    void petNpcsThatNoPetRecordTracksAreRemovedAfterAJoin() throws Exception {
        try (Console console = new Console(dir)) {
            console.send("join Ann");
            buy(console, 0);
            // This pet NPC has no record behind it. After another player joins and 5 seconds pass,
            // only the owned Bunny must remain.
            String spawned = console.send("spawn FenmenexPets_Pet 5 64 5", "entities");
            assertTrue(spawned.contains("\n2 NPCs\n"));
            String after = console.send("join Bob", "wait 5", "entities");
            assertTrue(after.contains("appearance=Bunny"));
            assertTrue(after.contains("\n1 NPCs\n"));
            console.stop();
        }
    }

    @Test
    void interactingWithAPetSendsHeartsToEveryPlayer() throws Exception {
        try (Console console = new Console(dir)) {
            console.send("join Ann", "join Bob");
            buy(console, 0);
            String hearts = console.send("interact Ann");
            // The pet's x and z are taken from the entity listing. The hearts must appear at those
            // coordinates with y 64.80, and reach both Ann and Bob.
            var m = Pattern.compile("pos=(\\S+) 64\\.00 (\\S+) ").matcher(console.send("entities"));
            assertTrue(m.find());
            String packet = "packet SpawnParticleSystem Hearts at " + m.group(1) + " 64.80 " + m.group(2) + " scale 1.0\n";
            assertTrue(hearts.contains("[Ann] " + packet));
            assertTrue(hearts.contains("[Bob] " + packet));
            // 20 blocks away no NPC is within reach, so nothing is interacted with.
            assertTrue(console.send("tp Ann 20 64 0", "interact Ann").contains("no NPC within 5 blocks of Ann"));
            console.stop();
        }
    }

    @Test
    void anUnreadablePlayerFileIsSetAsideBeforeItIsWrittenAgain() throws Exception {
        // The player file is cut off mid-object. The test expects the plugin to move it aside when
        // Ann joins and then write a new file for her.
        String broken = "{\"pets\": [{\"id\": \"x\", \"name\": \"Fox_1\", \"type\": \"Fox\"";
        Path file = Console.playerPath(dir, "Ann");
        Files.createDirectories(file.getParent());
        Files.writeString(file, broken);
        try (Console console = new Console(dir)) {
            console.send("join Ann");
            console.stop();
        }
        // The old text is expected in the same folder under the file name plus ".broken", for
        // example <uuid>.json.broken.
        assertEquals(broken, Files.readString(file.resolveSibling(file.getFileName() + ".broken")));
        assertTrue(Files.readString(file).contains("\"playerName\": \"Ann\""));
    }

    @Test
    void everyPlayersPetsAreSavedByTheAutoSave() throws Exception {
        // With a one-second interval, a 1.5-second wait lets the auto-save run. Both files are
        // read while the server still runs, so only the auto-save can have written them.
        Console.writeConfig(dir, "{\"autoSaveIntervalSeconds\": 1}");
        try (Console console = new Console(dir)) {
            console.send("join Ann", "join Bob", "wait 1.5");
            assertTrue(Console.playerFile(dir, "Ann").contains("\"playerName\": \"Ann\""));
            assertTrue(Console.playerFile(dir, "Bob").contains("\"playerName\": \"Bob\""));
            console.stop();
        }
    }
}
