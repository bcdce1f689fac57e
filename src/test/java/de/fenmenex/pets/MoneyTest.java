/*
 * Sets Bunny to a money price through the admin page, gives Ann a balance and clicks buy twice.
 * This runs once for each economy option and once with none, and checks the chat lines, the
 * remaining balance and the pet list.
 */
package de.fenmenex.pets;

import static de.fenmenex.pets.Console.binding;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@Timeout(60)
class MoneyTest {
    @TempDir
    Path dir;

    /** The admin sets Bunny to money, then Ann buys it: once paid, once short of money. */
    private String buyBunnyForMoney(Console console) throws Exception {
        // Ann must be an operator to open the admin page. The paytype click on index 0 switches
        // Bunny to money, and the half-second wait runs before the shop is opened.
        String admin = console.send("join Ann", "op Ann", "Ann /gpets admin");
        console.send("click Ann " + binding(admin, "Action=paytype Index=0"), "wait 0.5");
        String shop = console.send("money Ann 1500", "Ann /gpets shop");
        String buy = "click Ann " + binding(shop, "Action=buy Index=0");
        // The same binding is clicked twice. With 1500 and a price of 1000, the first buy leaves
        // 500, so the second is refused for lack of money.
        return console.send(buy, buy, "balance Ann", "Ann /gpets list");
    }

    @ParameterizedTest
    @ValueSource(strings = {"merchant", "vault"})
    void buyingForMoneyTakesThePriceFromTheBalance(String economy) throws Exception {
        // The economy name is passed to the server as the --economy option.
        try (Console console = new Console(dir, "--economy", economy)) {
            String bought = buyBunnyForMoney(console);
            assertTrue(bought.contains("[Ann] You bought a Bunny - it is now following you!\n"));
            assertTrue(bought.contains("[Ann] Not enough money! Need 1000 g.\n"));
            assertTrue(bought.contains("Ann balance 500\n"));
            assertTrue(bought.contains("[Ann] === Your Pets (1/10) ===\n"));
            console.stop();
        }
    }

    @Test
    void withoutAnEconomyAMoneyPetCannotBeBought() throws Exception {
        try (Console console = new Console(dir)) {
            // Without that option no economy is present, so both clicks are refused and Ann ends
            // with no pets.
            String refused = buyBunnyForMoney(console);
            assertTrue(refused.contains("[Ann] This pet costs money, but no economy (FenmenexMerchant / Vault) is installed. Ask an admin.\n"));
            assertTrue(refused.contains("[Ann] You have no pets. Buy one at a Pet Shop!\n"));
            console.stop();
        }
    }
}
