// Stand-in for the optional VaultUnlocked plugin: its economy service keeps balances in memory.
package net.cfh.vault;

import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VaultUnlocked {
    private static final Services SERVICES = new Services();

    /** Loading the plugin (the server's --economy vault) provides the economy service. */
    public VaultUnlocked() { SERVICES.economy = new MemoryEconomy(); }

    public static Services services() { return SERVICES; }

    public static class Services {
        private volatile Economy economy;

        public Economy economy() { return economy; }
    }

    private static class MemoryEconomy implements Economy {
        private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();

        @Override
        public BigDecimal getBalance(String pluginName, UUID account) { return balances.getOrDefault(account, BigDecimal.ZERO); }

        @Override
        public synchronized EconomyResponse withdraw(String pluginName, UUID account, BigDecimal amount) {
            if (amount.compareTo(getBalance(pluginName, account)) > 0) return new EconomyResponse(false);
            balances.put(account, getBalance(pluginName, account).subtract(amount));
            return new EconomyResponse(true);
        }

        @Override
        public synchronized EconomyResponse deposit(String pluginName, UUID account, BigDecimal amount) {
            balances.merge(account, amount, BigDecimal::add);
            return new EconomyResponse(true);
        }
    }
}
