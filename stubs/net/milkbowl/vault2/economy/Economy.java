// Stand-in for the Vault economy interface.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.UUID;

public interface Economy {
    BigDecimal getBalance(String pluginName, UUID account);

    EconomyResponse withdraw(String pluginName, UUID account, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID account, BigDecimal amount);
}
