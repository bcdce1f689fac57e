/*
 * Holds the fixed lists of NPC role names the pet buy menu can offer, split into roles that start
 * enabled and roles that start disabled. defaults() merges both lists into one ordered
 * name-to-enabled map, and displayName() turns a role name into menu text. Both are static, and
 * the private constructor keeps the class from being instantiated.
 */
package de.fenmenex.pets;

import java.util.LinkedHashMap;
import java.util.Map;

/** NPC types offered in the pet buy menu. */
final class PetCatalog {
    private PetCatalog() {}

    /** Role names that are enabled by default. */
    static final String[] GREEN = {
        "Bunny", "Rabbit", "Fox", "Squirrel", "Mouse", "Rat", "Meerkat", "Molerat",
        "Armadillo", "Gecko", "Lizard_Sand",
        "Goat", "Mouflon", "Ram", "Sheep", "Pig", "Pig_Wild", "Pig_Undead",
        "Cow", "Cow_Undead",
        "Boar", "Warthog", "Hyena", "Hound_Bleached", "Wolf_Black", "Wolf_White", "Leopard_Snow",
        "Tortoise",
        "Bluebird", "Crow", "Raven", "Finch_Green", "Sparrow", "Pigeon", "Parrot",
        "Owl_Brown", "Owl_Snow", "Hawk", "Vulture", "Woodpecker", "Tetrabird",
        "Penguin", "Duck",
        "Chicken", "Chicken_Desert", "Chicken_Undead", "Turkey", "Flamingo",
        "Bat", "Bat_Ice", "Frog_Blue", "Frog_Green", "Frog_Orange",
        "Toad_Rhino", "Toad_Rhino_Magma",
        "Snake_Cobra", "Snake_Marsh", "Snake_Rattle",
        "Scorpion", "Crab", "Snail_Frost", "Snail_Magma", "Slug_Magma",
        "Larva_Silk", "Larva_Void", "Hatworm", "Trilobite", "Trilobite_Black",
        "Shellfish_Lava", "Spider", "Spider_Cave",
        /* Feran */
        "Feran_Burrower", "Feran_Civilian", "Feran_Cub", "Feran_Longtooth", "Feran_Sharptooth",
        "Feran_Windwalker",
        /* Kweebec */
        "Kweebec_Seedling", "Kweebec_Sproutling", "Kweebec_Rootling", "Kweebec_Sapling",
        "Kweebec_Sapling_Orange", "Kweebec_Sapling_Pink", "Kweebec_Razorleaf",
        "Kweebec_Prisoner", "Kweebec_Merchant", "Kweebec_Elder",
        "Goblin_Scrapper", "Slothian", "Tuluk_Fisherman", "Hedera", "Bramblekin", "Bramblekin_Shaman",
        "Zombie", "Skeleton", "Ghoul", "Wraith", "Wraith_Lantern",
        "Risen_Gunner", "Risen_Knight",
        "Spirit_Ember", "Spirit_Frost", "Spirit_Root", "Spirit_Thunder", "Spark_Living",
        "Cactee", "Snapdragon", "Eye_Void", "Void_Spawn", "Void_Spectre",
        "Archaeopteryx"
    };

    /** Role names that are listed but disabled by default. */
    static final String[] EXTRA_OFF = {
        "Antelope", "Deer_Doe", "Deer_Stag", "Emberwulf", "Fen_Stalker", "Raptor_Cave",
        "Tiger_Sabertooth", "Mosshorn",
        "Klops_Gentleman", "Klops_Merchant", "Klops_Merchant_Wandering", "Klops_Miner",
        "Outlander_Brute", "Trork_Warrior",
        "Shadow_Knight", "Scarak_Fighter", "Snapjaw", "Crocodile",
        "Trillodon", "Pterodactyl", "Quest_Master", "Skrill",
        "Crawler_Void",
        "Bear_Grizzly", "Bear_Polar", "Bison", "Camel",
        "Horse", "Horse_Skeleton", "Moose_Bull", "Moose_Cow",
        "Werewolf", "Yeti", "Rex_Cave",
        "Dragon_Fire", "Dragon_Frost",
        /* Golems */
        "Golem_Crystal_Earth", "Golem_Crystal_Flame",
        "Golem_Crystal_Frost", "Golem_Crystal_Sand", "Golem_Crystal_Thunder",
        "Golem_Firesteel", "Golem_Guardian_Void"
    };

    /**
     * Builds a new map on each call, so callers can change it without touching the arrays.
     * LinkedHashMap keeps insertion order: every GREEN name comes first, then every EXTRA_OFF
     * name. A name listed in both arrays would keep its GREEN position but end up false, because
     * the second put overwrites the value.
     */
    static Map<String, Boolean> defaults() {
        Map<String, Boolean> m = new LinkedHashMap<>();
        for (String r : GREEN)     m.put(r, true);
        for (String r : EXTRA_OFF) m.put(r, false);   // extra roles = OFF by default
        return m;
    }

    /**
     * Replaces every underscore with a space and changes nothing else, so "Toad_Rhino_Magma"
     * becomes "Toad Rhino Magma". Case is kept as is.
     */
    static String displayName(String npcType) {
        return npcType.replace("_", " ");
    }
}
