// Stand-in for the optional FenmenexMerchant economy plugin: balances kept in memory.
package de.fenmenex.merchant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FenmenexMerchant {
    private static volatile FenmenexMerchant instance;
    private final Map<UUID, Long> balances = new ConcurrentHashMap<>();

    /** Loading the plugin (the server's --economy merchant) makes it the instance. */
    public FenmenexMerchant() { instance = this; }

    public static FenmenexMerchant get() { return instance; }

    public long getBalance(UUID player) { return balances.getOrDefault(player, 0L); }

    public synchronized boolean removeBalance(UUID player, long amount) {
        if (amount > getBalance(player)) return false;
        balances.put(player, getBalance(player) - amount);
        return true;
    }

    public synchronized void addBalance(UUID player, long amount) { balances.merge(player, amount, Long::sum); }
}
