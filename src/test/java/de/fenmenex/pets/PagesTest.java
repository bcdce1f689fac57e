/*
 * Drives the shop, my-pets and admin pages through console clicks. Each page prints a page line,
 * "set selector = value" lines and numbered event bindings. A test finds the binding it needs with
 * Console.binding and sends "click" with that number. Results are checked in the printed UI lines,
 * in the entity listing and in the player and config files the server writes.
 */
package de.fenmenex.pets;

import static de.fenmenex.pets.Console.binding;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class PagesTest {
    /**
     * The shop shows this item id with its underscores turned into spaces, as the price label
     * assertion shows.
     */
    private static final String ESSENCE = "Ingredient_Life_Essence_Concentrated";

    @TempDir
    Path dir;

    @Test
    void shopPageOffersEveryEnabledCreatureWithItsPrice() throws Exception {
        try (Console console = new Console(dir)) {
            String page = console.send("join Ann", "Ann /gpets shop");
            assertTrue(page.contains("[Ann] page Pages/PetShopPage.ui\n"));
            // By default 111 creatures are enabled. The title has two spaces before the count.
            assertTrue(page.contains("set #ShopTitle.Text = Pet Shop  (111 available)\n"));
            assertTrue(page.contains("set #ShopGrid[0] #Name.Text = Bunny\n"));
            assertTrue(page.contains("set #ShopGrid[0] #PriceLabel.Text = Price: 3x Ingredient Life Essence Concentrated\n"));
            // Each enabled creature gets one buy binding, so exactly 111 lines carry one.
            assertEquals(111, page.lines().filter(l -> l.contains("#BuyBtnSlot[0] Action=buy Index=")).count());
            console.stop();
        }
    }

    @Test
    void shopPageWithNoCreatureEnabledShowsTheEmptyMessage() throws Exception {
        // Disables every key in PetCatalog.defaults(). For two keys A and B the text is
        // {"creatures": {"A": {"enabled": false}, "B": {"enabled": false}}}.
        Console.writeConfig(dir, "{\"creatures\": {" + PetCatalog.defaults().keySet().stream()
                .map(k -> "\"" + k + "\": {\"enabled\": false}").collect(Collectors.joining(", ")) + "}}");
        try (Console console = new Console(dir)) {
            String page = console.send("join Ann", "Ann /gpets shop");
            assertTrue(page.contains("set #ShopTitle.Text = Pet Shop  (0 available)\n"));
            assertTrue(page.contains("No pets available. An admin can enable some with /gpets admin."));
            assertFalse(page.contains("Action=buy"));
            console.stop();
        }
    }

    @Test
    void buyingWithItemsTakesThemAndSpawnsThePetBesideItsOwner() throws Exception {
        try (Console console = new Console(dir)) {
            String shop = console.send("join Ann", "give Ann " + ESSENCE + " 5", "Ann /gpets shop");
            // "give ... 0" adds nothing but prints Ann's count, which shows that 5 - 3 = 2
            // essences remain.
            String bought = console.send("click Ann " + binding(shop, "Action=buy Index=0"), "wait 0.5",
                    "give Ann " + ESSENCE + " 0", "entities");
            assertTrue(bought.contains("[Ann] You bought a Bunny - it is now following you!\n"));
            assertTrue(bought.contains("Ann has 2 " + ESSENCE + "\n"));
            // x and z may be any value, but y must be 64.00 and the target must be the owner.
            assertTrue(bought.matches("(?s).*role=FenmenexPets_Pet appearance=Bunny pos=\\S+ 64\\.00 \\S+ yaw=0 target=Ann\n.*"));
            String file = Console.playerFile(dir, "Ann");
            // The pet is named after its type with the suffix _1, and is saved as active.
            assertTrue(file.contains("\"name\": \"Bunny_1\"") && file.contains("\"isActive\": true"));
            console.stop();
        }
    }

    @Test
    void refusedPurchasesTakeNothing() throws Exception {
        // A cap of 2 reaches the limit after two buys. All other settings keep their defaults.
        Console.writeConfig(dir, "{\"maxOwnedPets\": 2}");
        try (Console console = new Console(dir)) {
            String shop = console.send("join Ann", "give Ann " + ESSENCE + " 2", "Ann /gpets shop");
            String buy = "click Ann " + binding(shop, "Action=buy Index=0");
            // 2 essences are below the 3 needed, so the buy is refused and the count stays at 2.
            String tooFew = console.send(buy, "give Ann " + ESSENCE + " 0");
            assertTrue(tooFew.contains("[Ann] You need 3x Ingredient Life Essence Concentrated to buy this pet.\n"));
            assertTrue(tooFew.contains("Ann has 2 " + ESSENCE));
            // 2 + 4 = 6 pays for two buys at 3 each. The first pet comes out; the second stays
            // idle because another is already out.
            String second = console.send("give Ann " + ESSENCE + " 4", buy, buy);
            assertTrue(second.contains("[Ann] You bought a Bunny - it is now following you!\n"));
            assertTrue(second.contains("[Ann] You bought a Bunny - summon it with /gpets.\n"));
            // At the cap the buy is refused, so all 3 new essences remain and only the one active
            // pet exists as an NPC.
            String full = console.send("give Ann " + ESSENCE + " 3", buy, "give Ann " + ESSENCE + " 0", "entities");
            assertTrue(full.contains("[Ann] You already own the maximum of 2 pets. Release one first (/gpets).\n"));
            assertTrue(full.contains("Ann has 3 " + ESSENCE));
            assertTrue(full.contains("\n1 NPCs\n"));
            console.stop();
        }
    }

    /** Ann buys Bunny, which comes out, then Rabbit, which stays idle. */
    private static void buyBunnyAndRabbit(Console console) throws Exception {
        // 6 essences pay 3 + 3 for Bunny (index 0) and Rabbit (index 1). Both clicks use bindings
        // from the same shop output.
        String shop = console.send("give Ann " + ESSENCE + " 6", "Ann /gpets shop");
        console.send("click Ann " + binding(shop, "Action=buy Index=0"), "click Ann " + binding(shop, "Action=buy Index=1"), "wait 0.5");
    }

    @Test
    void myPetsPageShowsEachPetWithItsButtons() throws Exception {
        try (Console console = new Console(dir)) {
            String empty = console.send("join Ann", "Ann /gpets");
            assertTrue(empty.contains("[Ann] page Pages/PetManagePage.ui\n"));
            assertTrue(empty.contains("No pets yet. Buy one at a Pet Shop!"));
            buyBunnyAndRabbit(console);
            String page = console.send("Ann /gpets");
            // The title shows 2 owned of 10 allowed and 1 active of 1 allowed.
            assertTrue(page.contains("set #PageTitle.Text = My Pets  (2/10  |  Active: 1/1)\n"));
            assertTrue(page.contains("set #PetGrid[0] #Name.Text = Bunny_1\n"));
            assertTrue(page.contains("set #PetGrid[0] #ActionBtnSlot[0].TextSpans = Dismiss #ffffff\n"));
            assertTrue(page.contains("set #PetGrid[1] #Name.Text = Rabbit_1\n"));
            // While Bunny is out, Rabbit's first button shows a grey hint instead of Call, and no
            // call binding is printed.
            assertTrue(page.contains("set #PetGrid[1] #ActionBtnSlot[0].TextSpans = Dismiss active first #808080\n"));
            assertFalse(page.contains("Action=call"));
            // binding throws AssertionError when nothing matches, so these two calls assert that
            // the dismiss and release bindings exist.
            binding(page, "Action=dismiss Index=0");
            binding(page, "Action=release Index=1");
            console.stop();
        }
    }

    @Test
    void myPetsPageCallsDismissesAndReleasesPets() throws Exception {
        try (Console console = new Console(dir)) {
            console.send("join Ann");
            buyBunnyAndRabbit(console);
            String page = console.send("Ann /gpets");
            // Dismissing removes the NPC, reprints the page with Rabbit's Call button now green
            // and saves the pet as inactive.
            String dismissed = console.send("click Ann " + binding(page, "Action=dismiss Index=0"), "wait 0.5", "entities");
            assertTrue(dismissed.contains("\n0 NPCs\n"));
            assertTrue(dismissed.contains("set #PetGrid[1] #ActionBtnSlot[0].TextSpans = Call #00ff00\n"));
            assertTrue(Console.playerFile(dir, "Ann").contains("\"isActive\": false"));

            // Both call bindings come from the reprinted page. Rabbit is called first, so the
            // later call for Bunny is refused.
            String called = console.send("click Ann " + binding(dismissed, "Action=call Index=1"),
                    "click Ann " + binding(dismissed, "Action=call Index=0"), "wait 0.5", "entities");
            assertTrue(called.contains("[Ann] You can only have one pet out. Dismiss it first.\n"));
            assertTrue(called.contains("appearance=Rabbit"));
            assertTrue(called.contains("\n1 NPCs\n"));
            // The regex requires Rabbit_1 to appear with an active flag somewhere after it in the
            // file.
            assertTrue(Console.playerFile(dir, "Ann").matches("(?s).*\"Rabbit_1\",.*\"isActive\": true.*"));

            // Index 1 is the active Rabbit. Releasing it removes both its NPC and its record.
            String released = console.send("click Ann " + binding(called, "Action=release Index=1"), "entities");
            assertTrue(released.contains("[Ann] Released Rabbit_1.\n"));
            assertTrue(released.contains("\n0 NPCs\n"));
            assertFalse(Console.playerFile(dir, "Ann").contains("Rabbit_1"));
            console.stop();
        }
    }

    @Test
    void adminPageChangesTheConfigAtOnce() throws Exception {
        try (Console console = new Console(dir)) {
            // Bob is not an operator, so the output is only the refusal line.
            assertEquals("[Bob] OP only.\n", console.send("join Ann", "join Bob", "op Ann", "Bob /gpets admin"));
            String page = console.send("Ann /gpets admin");
            assertTrue(page.contains("[Ann] page Pages/PetAdminPage.ui\n"));
            assertTrue(page.contains("set #PageTitle.Text = Pet Shop Settings  (154 creatures  |"));
            assertTrue(page.contains("set #AdminGrid[1] #AmountLabel.Text = 3x\n"));
            // Toggling index 0 disables Bunny, and minus lowers Rabbit's item amount from 3 to 2.
            // The config is read without a stop or reload, so each click must already be written
            // to the file.
            console.send("click Ann " + binding(page, "Action=toggle Index=0"), "click Ann " + binding(page, "Action=minus Index=1"));
            JsonObject config = Console.config(dir).getAsJsonObject("creatures");
            assertFalse(config.getAsJsonObject("Bunny").get("enabled").getAsBoolean());
            assertEquals(2, config.getAsJsonObject("Rabbit").get("itemAmount").getAsInt());

            // The bindings of the first admin page stay valid after these clicks. Once Rabbit pays
            // with money, minus acts on the price: 1000 becomes 900, and two plus clicks make
            // 1100.
            console.send("click Ann " + binding(page, "Action=paytype Index=1"), "click Ann " + binding(page, "Action=minus Index=1"));
            JsonObject rabbit = Console.config(dir).getAsJsonObject("creatures").getAsJsonObject("Rabbit");
            assertEquals("money", rabbit.get("paymentType").getAsString());
            assertEquals(900, rabbit.get("money").getAsLong());
            console.send("click Ann " + binding(page, "Action=plus Index=1"), "click Ann " + binding(page, "Action=plus Index=1"));
            assertEquals(1100, Console.config(dir).getAsJsonObject("creatures").getAsJsonObject("Rabbit").get("money").getAsLong());

            // With nothing in hand, Set Item is refused with a hint.
            String emptyHand = console.send("click Ann " + binding(page, "Action=setitem Index=1"));
            assertTrue(emptyHand.contains("[Ann] Hold the payment item in your hand, then click Set Item.\n"));
            // Holding fire essence, Set Item stores its id and switches the payment type back to
            // items.
            String set = console.send("give Ann Ingredient_Fire_Essence 1", "click Ann " + binding(page, "Action=setitem Index=1"));
            assertTrue(set.contains("[Ann] Payment item set to Ingredient Fire Essence.\n"));
            rabbit = Console.config(dir).getAsJsonObject("creatures").getAsJsonObject("Rabbit");
            assertEquals("Ingredient_Fire_Essence", rabbit.get("itemId").getAsString());
            assertEquals("items", rabbit.get("paymentType").getAsString());
            console.stop();
        }
    }
}
