/*
 * Covers the pet shop block from handing it out to removing it. giveshop gives operators the
 * block, and placing it records the shop in shops.json and spawns a shop NPC at the block's
 * centre. Interacting with that NPC opens the shop page, and shopremove takes it away again. Saved
 * shops must respawn after a restart, a broken shops file must be set aside, and scan must count
 * NPCs by role.
 */
package de.fenmenex.pets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class PetShopTest {
    /**
     * For the block placed at 3 64 3, the NPC stands at the block centre 3.50 64.50 3.50 and has
     * no target.
     */
    private static final String SHOP_NPC = "role=FenmenexPetsShopNPC appearance=Klops_Gentleman pos=3.50 64.50 3.50 yaw=90 target=-\n";

    @TempDir
    Path dir;

    /** Ann, an operator, gets the shop block and places it at 3 64 3. */
    private static String placeShop(Console console) throws Exception {
        // Ann gets the block from giveshop and places it at 3 64 3.
        return console.send("join Ann", "op Ann", "Ann /gpets giveshop", "place Ann 3 64 3");
    }

    @Test
    void giveshopPutsTheShopBlockIntoAnOperatorsInventory() throws Exception {
        try (Console console = new Console(dir)) {
            assertEquals("[Bob] OP only.\n", console.send("join Bob", "Bob /gpets giveshop"));
            // Giving 0 adds nothing but prints the count, which proves exactly one block was
            // handed out.
            String given = console.send("join Ann", "op Ann", "Ann /gpets giveshop", "give Ann FenmenexPetsShopBlock 0");
            assertTrue(given.contains("[Ann] Placed a Pet Shop block in your inventory. Place it to spawn the shop.\n"));
            assertTrue(given.contains("Ann has 1 FenmenexPetsShopBlock\n"));
            console.stop();
        }
    }

    @Test
    void placingTheBlockRecordsTheShopAndPutsTheShopNpcThere() throws Exception {
        try (Console console = new Console(dir)) {
            placeShop(console);
            String world = console.send("block 3 64 3", "entities");
            // The cell reads Empty after placing, so the block does not stay in the world; the NPC
            // appears in its place.
            assertTrue(world.contains("block 3 64 3: Empty\n"));
            assertTrue(world.contains(SHOP_NPC + "1 NPCs\n"));
            // Shops are keyed as world:x,y,z. The file is compact, with no space before the
            // opening brace.
            assertTrue(Console.shopsFile(dir).contains("\"default:3,64,3\":{"));

            // Bob is not an operator, so his placement is refused: the cell stays empty, the block
            // stays in his inventory and nothing is recorded.
            String refused = console.send("join Bob", "give Bob FenmenexPetsShopBlock 1", "place Bob 6 64 6",
                    "block 6 64 6", "give Bob FenmenexPetsShopBlock 0");
            assertTrue(refused.contains("[Bob] Only admins can place a Pet Shop.\n"));
            assertTrue(refused.contains("block 6 64 6: Empty\nBob has 1 FenmenexPetsShopBlock\n"));
            assertFalse(Console.shopsFile(dir).contains("6,64,6"));
            console.stop();
        }
    }

    @Test
    void interactingWithTheShopNpcOpensTheShopPage() throws Exception {
        try (Console console = new Console(dir)) {
            placeShop(console);
            String page = console.send("join Bob", "interact Bob");
            assertTrue(page.contains("[Bob] page Pages/PetShopPage.ui\n"));
            assertTrue(page.contains("set #ShopTitle.Text = Pet Shop  (111 available)"));
            console.stop();
        }
    }

    @Test
    void shopremoveRemovesTheNearestShopWithinSixBlocksAndRefundsTheBlock() throws Exception {
        try (Console console = new Console(dir)) {
            placeShop(console);
            // From 9 64 9 the shop is more than 6 blocks away, whether measured to the block or to
            // the NPC centre. From 1 64 1 it is under 4 blocks away.
            assertEquals("[Ann] No Pet Shop within 6 blocks.\n", console.send("tp Ann 9 64 9", "Ann /gpets shopremove"));
            String removed = console.send("tp Ann 1 64 1", "Ann /gpets shopremove", "entities", "give Ann FenmenexPetsShopBlock 0");
            assertTrue(removed.contains("[Ann] Removed the nearest Pet Shop and refunded the block.\n0 NPCs\n"));
            assertTrue(removed.contains("Ann has 1 FenmenexPetsShopBlock\n"));
            // Removing the only shop leaves exactly an empty JSON object.
            assertEquals("{}", Console.shopsFile(dir));
            assertEquals("[Bob] OP only.\n", console.send("join Bob", "Bob /gpets shopremove"));
            console.stop();
        }
    }

    @Test
    void shopsComeBackOnceAfterARestartWhenAPlayerIsNear() throws Exception {
        try (Console console = new Console(dir)) {
            placeShop(console);
            // A second shop at 80 64 0 stays away from the first one, so it is only loaded when
            // Ann comes close.
            console.send("Ann /gpets giveshop", "place Ann 80 64 0");
            console.stop();
        }
        try (Console console = new Console(dir)) {
            // The chunk hook brings the near shop back; the far one waits for a player to come close.
            String joined = console.send("join Ann", "wait 3", "entities");
            assertTrue(joined.contains(SHOP_NPC + "1 NPCs\n"));
            String near = console.send("tp Ann 40 64 0", "wait 3", "entities");
            // After Ann moves to x=40, the far shop is expected back at its block centre 80.50
            // 64.50 0.50, next to the near one.
            assertTrue(near.contains("pos=80.50 64.50 0.50 "));
            assertTrue(near.contains(SHOP_NPC));
            assertTrue(near.contains("\n2 NPCs\n"));
            console.stop();
        }
    }

    @Test
    void anUnreadableShopsFileIsSetAsideBeforeTheNextSave() throws Exception {
        // The shops file is cut off mid-object. The test expects the plugin to move it to
        // shops.json.broken, then write a fresh file that contains the new shop.
        String broken = "{\"default:3,64,3\": {\"bx\": 3, \"by\": 64";
        Files.createDirectories(Console.data(dir));
        Files.writeString(Console.data(dir).resolve("shops.json"), broken);
        try (Console console = new Console(dir)) {
            placeShop(console);
            console.stop();
        }
        assertEquals(broken, Files.readString(Console.data(dir).resolve("shops.json.broken")));
        assertTrue(Console.shopsFile(dir).contains("\"default:3,64,3\":{"));
    }

    @Test
    void scanCountsTheNpcsWithinTwentyBlocksByRole() throws Exception {
        try (Console console = new Console(dir)) {
            assertEquals("[Ann] OP only.\n", console.send("join Ann", "Ann /gpets scan"));
            // Two foxes and a cow are expected inside the 20-block range, but not the sheep at
            // x=30. The output lists roles with counts, Cow before Fox.
            String scan = console.send("op Ann", "spawn Fox 2 64 2", "spawn Fox 0 70 -9", "spawn Cow 0 64 19",
                    "spawn Sheep 30 64 0", "Ann /gpets scan");
            assertTrue(scan.contains("[Ann] === NPCs within 20 blocks: 3 ===\n[Ann]   1x Cow\n[Ann]   2x Fox\n"));
            console.stop();
        }
    }
}
