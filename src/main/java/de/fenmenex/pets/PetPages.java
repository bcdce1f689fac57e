package de.fenmenex.pets;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * In-game UI pages:
 *
 *   Pages/PetManagePage.ui  -> class ManagePage
 *   Pages/PetShopPage.ui    -> class ShopPage
 *   Pages/PetAdminPage.ui   -> class AdminPage
 */
class PetPages {

    /**
     * The event payload every page uses. The CODEC decodes the button's event data,
     * so handleDataEvent() gets it back as `data`.
     *
     * build() binds buttons with EventData.of("Action", ...).append("Index", ...), and this CODEC
     * reads those keys back as data.action / data.index.
     */
    public static class PetEventData {
        public static final BuilderCodec<PetEventData> CODEC = BuilderCodec.builder(PetEventData.class, PetEventData::new)
                .append(new KeyedCodec<String>("Action", Codec.STRING, true), (m, v) -> m.action = v, m -> m.action).add()
                .append(new KeyedCodec<String>("Index", Codec.STRING, true),
                        (m, s) -> m.index = parseInt(s), m -> String.valueOf(m.index)).add()
                .build();

        /** Which button was pressed: "buy", "call", "dismiss", "release", "toggle", "paytype", "minus", ... */
        private String action = "";
        /** Which row/card in the list it refers to (0 if missing or not a number). */
        private int index = 0;

        /**
         * Any missing or non-numeric Index decodes to 0, so such an event addresses the first row;
         * every handler still bounds-checks the index before using it.
         */
        private static int parseInt(String s) {
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    // ============================== ShopPage ==============================
    // Buy window: lists enabled pets with a Buy button each.

    /** The buy window. Layout: "Pages/PetShopPage.ui". */
    public static class ShopPage extends InteractiveCustomUIPage<PetEventData> {
        private final FenmenexPets plugin;
        private final PlayerRef playerRef;
        private final UUID playerUuid;

        public ShopPage(PlayerRef playerRef, FenmenexPets plugin) {
            // CanDismiss lets the player close the page; the codec turns each button's event data
            // into a PetEventData.
            super(playerRef, CustomPageLifetime.CanDismiss, PetEventData.CODEC);
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.playerUuid = playerRef.getUuid();
        }

        @Override
        public void build(Ref<EntityStore> entityStoreRef, UICommandBuilder cmd, UIEventBuilder ev,
                          Store<EntityStore> store) {
            List<String> types = plugin.enabledCreatures();
            cmd.append("Pages/PetShopPage.ui");
            cmd.set("#ShopTitle.Text", "Pet Shop  (" + types.size() + " available)");
            cmd.clear("#ShopGrid");

            if (types.isEmpty()) {
                cmd.appendInline("#ShopGrid",
                        "Group #EmptyMsg { Anchor: (Height: 60); LayoutMode: CenterMiddle; "
                                + "Label { Style: (FontSize: 14, TextColor: #7caacc, HorizontalAlignment: Center, VerticalAlignment: Center); "
                                + "Text: \"No pets available. An admin can enable some with /gpets admin.\"; } }");
                // Returning early leaves the grid with only the message, so no cards and no event
                // bindings are created.
                return;
            }

            for (int i = 0; i < types.size(); i++) {
                String type = types.get(i);
                FenmenexPets.CreatureEntry entry = plugin.config.creatures.get(type);
                if (entry == null) continue;

                // Card selectors index the grid by i, so they assume one card was appended for
                // every earlier position in the list.
                String card = "#ShopGrid[" + i + "]";
                cmd.append("#ShopGrid", "Pages/PetShopCard.ui");

                // #Name in PetShopCard.ui -> the pet's name.
                cmd.set(card + " #Name.Text", FenmenexPets.escapeUI(PetCatalog.displayName(type)));

                // Only "money" (any case) is shown as a money price; every other payment type is
                // shown as an item price.
                if ("money".equalsIgnoreCase(entry.paymentType)) {
                    // Money price: hide the item-icon box, show the price as text instead.
                    cmd.set(card + " #PayIconBox.Visible", false);
                    cmd.set(card + " #PriceLabel.Text", "Price: " + entry.money + " " + plugin.config.currencySymbol);
                } else {
                    // #PayIcon -> the item you must pay with.
                    cmd.set(card + " #PayIcon.ItemId", entry.itemId);
                    cmd.set(card + " #PriceLabel.Text", "Price: " + entry.itemAmount + "x " + FenmenexPets.escapeUI(PetCatalog.displayName(entry.itemId)));
                }

                // #BuyBtnSlot -> graft in the shared Pages/BasicTextButton.ui and set its label via [0].
                cmd.append(card + " #BuyBtnSlot", "Pages/BasicTextButton.ui");
                cmd.set(card + " #BuyBtnSlot[0].TextSpans", Message.raw("Buy").color(Color.GREEN));
                ev.addEventBinding(CustomUIEventBindingType.Activating, card + " #BuyBtnSlot[0]",
                        EventData.of("Action", "buy").append("Index", String.valueOf(i)), false);
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> entityStoreRef, Store<EntityStore> store, PetEventData data) {
            if (!"buy".equals(data.action)) return;
            List<String> types = plugin.enabledCreatures();
            // The index counts positions in enabledCreatures() at click time, not at build time;
            // if that list changed in between, a valid index may name a different pet type than
            // the card showed.
            if (data.index < 0 || data.index >= types.size()) return;

            String type = types.get(data.index);
            World world = store.getExternalData().getWorld();
            plugin.buyPet(playerRef, playerUuid, type, entityStoreRef, store, world);
            // Reopen the shop later to show the updated state.
            plugin.reopenLater(playerUuid, "shop");
        }
    }

    // ============================== ManagePage ==============================
    // Your-pets window: call / dismiss / release.

    /** The manage window. Layout: "Pages/PetManagePage.ui". */
    public static class ManagePage extends InteractiveCustomUIPage<PetEventData> {
        private final FenmenexPets plugin;
        private final PlayerRef playerRef;
        private final UUID playerUuid;

        public ManagePage(PlayerRef playerRef, FenmenexPets plugin) {
            super(playerRef, CustomPageLifetime.CanDismiss, PetEventData.CODEC);
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.playerUuid = playerRef.getUuid();
        }

        @Override
        public void build(Ref<EntityStore> entityStoreRef, UICommandBuilder cmd, UIEventBuilder ev,
                          Store<EntityStore> store) {
            FenmenexPets.PlayerData data = plugin.loadPlayerData(playerUuid);
            // Counted once per build; every idle card uses the same value to pick between Call and
            // the disabled button.
            long active = plugin.countActive(data);

            cmd.append("Pages/PetManagePage.ui");
            cmd.set("#PageTitle.Text", "My Pets  (" + data.pets.size() + "/" + plugin.maxOwned()
                    + "  |  Active: " + active + "/1)");
            cmd.clear("#PetGrid");

            if (data.pets.isEmpty()) {
                cmd.appendInline("#PetGrid",
                        "Group #EmptyMsg { Anchor: (Height: 60); LayoutMode: CenterMiddle; "
                                + "Label { Style: (FontSize: 14, TextColor: #7caacc, HorizontalAlignment: Center, VerticalAlignment: Center); "
                                + "Text: \"No pets yet. Buy one at a Pet Shop!\"; } }");
                // With no pets there are no cards, so no event with a row index can come from this
                // page.
                return;
            }

            for (int i = 0; i < data.pets.size(); i++) {
                FenmenexPets.PetData pet = data.pets.get(i);
                String card = "#PetGrid[" + i + "]";
                cmd.append("#PetGrid", "Pages/PetCard.ui");

                // Name comes from the pet; TypeLabel from the creature's display name.
                cmd.set(card + " #Name.Text", FenmenexPets.escapeUI(pet.name));
                cmd.set(card + " #TypeLabel.Text", FenmenexPets.escapeUI(PetCatalog.displayName(pet.type)));

                if (pet.isActive) {
                    // #StatusLabel -> "ACTIVE" text.
                    cmd.set(card + " #StatusLabel.Text", "ACTIVE");
                    // #StatusLabel -> set the text colour.
                    cmd.set(card + " #StatusLabel.Style.TextColor", "#4ade80");
                    // #ActionBtnSlot -> graft in the shared BasicTextButton and label it via [0].
                    cmd.append(card + " #ActionBtnSlot", "Pages/BasicTextButton.ui");
                    cmd.set(card + " #ActionBtnSlot[0].TextSpans", Message.raw("Dismiss").color(Color.WHITE));
                    ev.addEventBinding(CustomUIEventBindingType.Activating, card + " #ActionBtnSlot[0]",
                            EventData.of("Action", "dismiss").append("Index", String.valueOf(i)), false);
                } else {
                    // #StatusLabel -> "IDLE" text.
                    cmd.set(card + " #StatusLabel.Text", "IDLE");
                    // #StatusLabel -> set the text colour.
                    cmd.set(card + " #StatusLabel.Style.TextColor", "#facc15");
                    // Only one pet may be out at a time, matching the "/1" in the title; with one
                    // already active, the idle cards get a grey button with no event bound.
                    if (active >= FenmenexPets.MAX_ACTIVE) {
                        // No free pet slot -> show a "Dismiss active first" button (grey, no event bound).
                        cmd.append(card + " #ActionBtnSlot", "Pages/BasicTextButton.ui");
                        cmd.set(card + " #ActionBtnSlot[0].TextSpans", Message.raw("Dismiss active first").color(Color.GRAY));
                    } else {
                        // #ActionBtnSlot -> graft in the shared BasicTextButton, label it via [0],
                        // and wire its Activating event to the call action.
                        cmd.append(card + " #ActionBtnSlot", "Pages/BasicTextButton.ui");
                        cmd.set(card + " #ActionBtnSlot[0].TextSpans", Message.raw("Call").color(Color.GREEN));
                        ev.addEventBinding(CustomUIEventBindingType.Activating, card + " #ActionBtnSlot[0]",
                                EventData.of("Action", "call").append("Index", String.valueOf(i)), false);
                    }
                }

                // #ReleaseBtnSlot -> graft in the shared BasicTextButton, label it via [0],
                // and wire its Activating event to the release action.
                cmd.append(card + " #ReleaseBtnSlot", "Pages/BasicTextButton.ui");
                // Hue 0, half saturation, full brightness gives RGB (255, 128, 128), a light red.
                cmd.set(card + " #ReleaseBtnSlot[0].TextSpans", Message.raw("Release").color(Color.getHSBColor(0, 0.5f, 1f)));
                ev.addEventBinding(CustomUIEventBindingType.Activating, card + " #ReleaseBtnSlot[0]",
                        EventData.of("Action", "release").append("Index", String.valueOf(i)), false);
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> entityStoreRef, Store<EntityStore> store, PetEventData data) {
            // Player data is loaded fresh on every click, so changes below act on the same object
            // that savePlayerData writes.
            FenmenexPets.PlayerData pd = plugin.loadPlayerData(playerUuid);
            if (data.index < 0 || data.index >= pd.pets.size()) return;
            FenmenexPets.PetData pet = pd.pets.get(data.index);

            if ("call".equals(data.action)) {
                if (pet.isActive) return;
                // Checked again here because the card may be stale: another pet can have been
                // called after this page was built.
                if (plugin.countActive(pd) >= FenmenexPets.MAX_ACTIVE) {
                    playerRef.sendMessage(Message.raw("You can only have one pet out. Dismiss it first."));
                    // No save or reopen happens when the call is refused; only the message is
                    // sent.
                    return;
                }
                World world = store.getExternalData().getWorld();
                plugin.spawnPet(pet, playerUuid, entityStoreRef, world, store);
                plugin.savePlayerData(playerUuid);
            } else if ("dismiss".equals(data.action)) {
                // Dismissing an idle pet does nothing: no save and no reopen.
                if (!pet.isActive) return;
                plugin.despawnPetEntity(pet);
                plugin.savePlayerData(playerUuid);
            } else if ("release".equals(data.action)) {
                // An active pet is despawned before it leaves the list, so no spawned entity is
                // left for a pet that no longer exists in the player data.
                if (pet.isActive) plugin.despawnPetEntity(pet);
                // Removing shifts every later pet down one position, so indices bound on the
                // current cards are stale until the page is rebuilt by the reopen below.
                pd.pets.remove(data.index);
                playerRef.sendMessage(Message.raw("Released " + pet.name + "."));
                plugin.savePlayerData(playerUuid);
            }

            // Reopen the page later to show the changes.
            plugin.reopenLater(playerUuid, "manage");
        }
    }

    // ============================== AdminPage ==============================
    // Admin configuration window: per-creature payment type, amount, and enable toggle.

    /** The configuration window. Layout: "Pages/PetAdminPage.ui". */
    public static class AdminPage extends InteractiveCustomUIPage<PetEventData> {
        private final FenmenexPets plugin;
        private final PlayerRef playerRef;
        private final UUID playerUuid;

        public AdminPage(PlayerRef playerRef, FenmenexPets plugin) {
            super(playerRef, CustomPageLifetime.CanDismiss, PetEventData.CODEC);
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.playerUuid = playerRef.getUuid();
        }

        /** The configured creature keys as a list, indexed by row. */
        private List<String> keys() {
            // Copied into a list so rows can be addressed by position; build() and
            // handleDataEvent() both go through this, which keeps their numbering in the same
            // order.
            return new ArrayList<>(plugin.config.creatures.keySet());
        }

        @Override
        public void build(Ref<EntityStore> entityStoreRef, UICommandBuilder cmd, UIEventBuilder ev,
                          Store<EntityStore> store) {
            List<String> keys = keys();
            cmd.append("Pages/PetAdminPage.ui");
            cmd.set("#PageTitle.Text", "Pet Shop Settings  (" + keys.size()
                    + " creatures  |  hold an item, click Set Item to set item payment)");
            cmd.clear("#AdminGrid");

            for (int i = 0; i < keys.size(); i++) {
                String type = keys.get(i);
                FenmenexPets.CreatureEntry e = plugin.config.creatures.get(type);
                if (e == null) continue;

                boolean isMoney = "money".equalsIgnoreCase(e.paymentType);
                String card = "#AdminGrid[" + i + "]";
                cmd.append("#AdminGrid", "Pages/PetAdminCard.ui");

                // #Name in PetAdminCard.ui -> the pet's name.
                cmd.set(card + " #Name.Text", FenmenexPets.escapeUI(PetCatalog.displayName(type)));
                // #PayIcon = the configured payment item.
                cmd.set(card + " #PayIcon.ItemId", e.itemId);

                String itemsLabelStr = "Items: " + e.itemAmount + "x " + PetCatalog.displayName(e.itemId);
                String moneyLabelStr = "Money: " + e.money + " " + plugin.config.currencySymbol;
                String paymentsStr = isMoney
                        ? itemsLabelStr + "   |   " + moneyLabelStr + "  [ACTIVE]"
                        : itemsLabelStr + "  [ACTIVE]   |   " + moneyLabelStr;

                // The [ACTIVE] marker follows the current payment type; the whole line is escaped
                // as one string because item display names go into it unescaped.
                cmd.set(card + " #DetailLabel.Text", FenmenexPets.escapeUI(paymentsStr));
                // The amount shown is the one the -/+ buttons change: the money price for money,
                // the item count for items.
                cmd.set(card + " #AmountLabel.Text", isMoney ? String.valueOf(e.money) : (e.itemAmount + "x"));

                // #EnabledBtnSlot -> graft in the shared BasicTextButton, label it via [0]
                // (green when enabled, grey when disabled), and wire its Activating event to toggle.
                cmd.append(card + " #EnabledBtnSlot", "Pages/BasicTextButton.ui");
                cmd.set(card + " #EnabledBtnSlot[0].TextSpans", Message.raw(e.enabled ? "ON" : "OFF").color(e.enabled ? Color.GREEN : Color.GRAY));
                ev.addEventBinding(CustomUIEventBindingType.Activating, card + " #EnabledBtnSlot[0]",
                        EventData.of("Action", "toggle").append("Index", String.valueOf(i)), false);

                // #PayTypeBtnSlot -> graft in the shared BasicTextButton, label it via [0]
                // (item vs money), and wire its Activating event to the paytype action.
                cmd.append(card + " #PayTypeBtnSlot", "Pages/BasicTextButton.ui");
                cmd.set(card + " #PayTypeBtnSlot[0].TextSpans", Message.raw(isMoney ? "Money" : "Items").color(Color.CYAN));
                ev.addEventBinding(CustomUIEventBindingType.Activating, card + " #PayTypeBtnSlot[0]",
                        EventData.of("Action", "paytype").append("Index", String.valueOf(i)), false);

                // #MinusBtnSlot -> graft in the shared BasicTextButton, label it "-" via [0],
                // and wire its Activating event to the minus action (decrements the amount).
                cmd.append(card + " #MinusBtnSlot", "Pages/BasicTextButton.ui");
                cmd.set(card + " #MinusBtnSlot[0].TextSpans", Message.raw("-").color(Color.WHITE));
                ev.addEventBinding(CustomUIEventBindingType.Activating, card + " #MinusBtnSlot[0]",
                        EventData.of("Action", "minus").append("Index", String.valueOf(i)), false);

                // #PlusBtnSlot -> graft in the shared BasicTextButton, label it "+" via [0],
                // and wire its Activating event to the plus action (increments the amount).
                cmd.append(card + " #PlusBtnSlot", "Pages/BasicTextButton.ui");
                cmd.set(card + " #PlusBtnSlot[0].TextSpans", Message.raw("+").color(Color.WHITE));
                ev.addEventBinding(CustomUIEventBindingType.Activating, card + " #PlusBtnSlot[0]",
                        EventData.of("Action", "plus").append("Index", String.valueOf(i)), false);

                // #SetItemBtnSlot -> graft in the shared BasicTextButton, label it via [0],
                // and wire its Activating event to the setitem action.
                cmd.append(card + " #SetItemBtnSlot", "Pages/BasicTextButton.ui");
                cmd.set(card + " #SetItemBtnSlot[0].TextSpans", Message.raw("Set Item").color(Color.ORANGE));
                ev.addEventBinding(CustomUIEventBindingType.Activating, card + " #SetItemBtnSlot[0]",
                        EventData.of("Action", "setitem").append("Index", String.valueOf(i)), false);
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> entityStoreRef, Store<EntityStore> store, PetEventData data) {
            // The operator check is made on every event, not in build(), so a page shown to anyone
            // still cannot change the config unless the clicker is an operator.
            if (!FenmenexPets.isOp(playerRef)) return;
            List<String> keys = keys();
            // The row index is resolved against a fresh copy of the key set, so it only names the
            // same creature as the clicked card while the map's iteration order is unchanged
            // between build and click.
            if (data.index < 0 || data.index >= keys.size()) return;
            FenmenexPets.CreatureEntry e = plugin.config.creatures.get(keys.get(data.index));
            if (e == null) return;

            boolean isMoney = "money".equalsIgnoreCase(e.paymentType);
            switch (data.action) {
                case "toggle" -> e.enabled = !e.enabled;
                // Only "money" (any case) switches to "items"; any other value, including an
                // unknown one, becomes "money".
                case "paytype" -> e.paymentType = isMoney ? "items" : "money";
                case "minus" -> {
                    // Money steps by 100 and never goes below 0, e.g. 150 -> 50 -> 0; an item
                    // amount steps by 1 and never goes below 1.
                    if (isMoney) e.money = Math.max(0, e.money - 100);
                    else e.itemAmount = Math.max(1, e.itemAmount - 1);
                }
                case "plus" -> {
                    // There is no upper limit on either amount.
                    if (isMoney) e.money += 100;
                    else e.itemAmount += 1;
                }
                case "setitem" -> {
                    String held = heldItemId(entityStoreRef, store);
                    if (held == null) {
                        playerRef.sendMessage(Message.raw("Hold the payment item in your hand, then click Set Item."));
                        // Returning here skips both the config save and the reopen, so nothing
                        // changes when no item is held.
                        return;
                    }
                    e.itemId = held;
                    // Setting an item also switches the creature to item payment, even if it was
                    // priced in money.
                    e.paymentType = "items";
                    playerRef.sendMessage(Message.raw("Payment item set to " + PetCatalog.displayName(held) + "."));
                }
                default -> {
                    // Unknown actions return before the save, so the config is neither written nor
                    // the page reopened.
                    return;
                }
            }
            // Every accepted change is written to disk at once; the edit has already been made on
            // the live config entry.
            plugin.saveConfig();

            // Reopen the page later to show the changes.
            plugin.reopenLater(playerUuid, "admin");
        }
        
        /**
         * Reads the identifier of the item in the player's active hotbar slot.
         * Returns null if nothing is held or it cannot be read.
         */
        private String heldItemId(Ref<EntityStore> entityStoreRef, Store<EntityStore> store) {
            try {
                Player pc = store.getComponent(entityStoreRef, Player.getComponentType());
                if (pc == null) return null;
                Inventory inv = pc.getInventory();
                if (inv == null) return null;
                ItemStack held = inv.getActiveHotbarItem();
                if (held == null || held.isEmpty()) return null;
                return held.getItemId();
            } catch (Exception ex) {
                // Any failure while reading the component or inventory is reported the same way as
                // an empty hand.
                return null;
            }
        }
    }
}
