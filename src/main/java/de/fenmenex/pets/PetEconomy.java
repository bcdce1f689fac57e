/*
 * Wraps an optional external economy behind balance, withdraw and deposit calls in whole-number
 * amounts. resolve() picks one backend by reflection and caches its instance and Method handles in
 * fields. Every later call dispatches on the backend field and uses only that backend's handles.
 * With backend NONE, or after any reflective failure, balance is 0, withdraw returns false and
 * deposit does nothing, so resolve() must run before the others can reach a real economy.
 */
package de.fenmenex.pets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.UUID;

/** Pet-shop economy backed by FenmenexMerchant or, as fallback, a Vault economy (VaultUnlocked).
 *  Everything happens via reflection, so both are optional. */
final class PetEconomy {

    /**
     * Only one backend is used at a time; NONE is the state before resolve() and after both
     * lookups fail.
     */
    enum Backend { NONE, MERCHANT, VAULT }
    private Backend backend = Backend.NONE;
    /**
     * Passed as the first argument to every Vault call.
     */
    private static final String PLUGIN_NAME = "FenmenexPets";

    // FenmenexMerchant
    private Object merchantInst;
    private Method mGetBal, mRemoveBal, mAddBal;
    // Vault
    private Object vaultEconomy;
    private Method vGetBal, vWithdraw, vDeposit, vRespSuccess;

    /**
     * Resets to NONE first, so calling this again re-detects backends from scratch.
     * FenmenexMerchant wins whenever its get() returns an instance. Vault is tried only if it is
     * missing or returns null, or if any of its methods cannot be found.
     */
    void resolve() {
        backend = Backend.NONE;
        try {
            Class<?> fm = Class.forName("de.fenmenex.merchant.FenmenexMerchant");
            // Static get() is invoked with a null receiver; a null result falls through to the
            // Vault attempt.
            Object inst = fm.getMethod("get").invoke(null);
            if (inst != null) {
                merchantInst = inst;
                mGetBal    = fm.getMethod("getBalance", UUID.class);
                mRemoveBal = fm.getMethod("removeBalance", UUID.class, long.class);
                mAddBal    = fm.getMethod("addBalance", UUID.class, long.class);
                backend = Backend.MERCHANT;
                return;
            }
        } catch (Throwable ignored) { /* Merchant not present */ }

        try {
            Class<?> vu = Class.forName("net.cfh.vault.VaultUnlocked");
            Object services = vu.getMethod("services").invoke(null);
            // The economy object is reached through the services() object. A null economy leaves
            // the backend at NONE.
            Object eco = services.getClass().getMethod("economy").invoke(services);
            if (eco != null) {
                vaultEconomy = eco;
                Class<?> ei = Class.forName("net.milkbowl.vault2.economy.Economy");
                vGetBal    = ei.getMethod("getBalance", String.class, UUID.class);
                vWithdraw  = ei.getMethod("withdraw", String.class, UUID.class, BigDecimal.class);
                vDeposit   = ei.getMethod("deposit", String.class, UUID.class, BigDecimal.class);
                // This lookup is optional. Without it, withdraw treats any non-null Vault response
                // as success.
                try { vRespSuccess = Class.forName("net.milkbowl.vault2.economy.EconomyResponse")
                        .getMethod("transactionSuccess"); } catch (Throwable ignored) { }
                backend = Backend.VAULT;
            }
        } catch (Throwable ignored) { /* no Vault either */ }
    }

    boolean isAvailable() { return backend != Backend.NONE; }

    String backendName() {
        return backend == Backend.MERCHANT ? "FenmenexMerchant" : backend == Backend.VAULT ? "Vault" : "none";
    }

    long getBalance(UUID uuid) {
        try {
            if (backend == Backend.MERCHANT) {
                Object r = mGetBal.invoke(merchantInst, uuid);
                // A non-Number result reads as a balance of 0.
                return r instanceof Number ? ((Number) r).longValue() : 0L;
            }
            if (backend == Backend.VAULT) {
                Object r = vGetBal.invoke(vaultEconomy, PLUGIN_NAME, uuid);
                // longValue() drops the fraction, so a Vault balance of 12.75 reports as 12.
                if (r instanceof BigDecimal) return ((BigDecimal) r).longValue();
                if (r instanceof Number) return ((Number) r).longValue();
            }
        } catch (Throwable ignored) { }
        return 0L;
    }

    /** Deducts amount; false if the backend refuses or fails. */
    boolean withdraw(UUID uuid, long amount) {
        try {
            if (backend == Backend.MERCHANT) {
                Object r = mRemoveBal.invoke(merchantInst, uuid, amount);
                // Succeeds only when the merchant call returns Boolean TRUE. Any other return
                // value or a thrown exception gives false.
                return Boolean.TRUE.equals(r);
            }
            if (backend == Backend.VAULT) {
                // BigDecimal.valueOf turns the long amount into an exact decimal with no fraction.
                Object r = vWithdraw.invoke(vaultEconomy, PLUGIN_NAME, uuid, BigDecimal.valueOf(amount));
                if (vRespSuccess != null && r != null) return Boolean.TRUE.equals(vRespSuccess.invoke(r));
                return r != null;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Reports nothing back to the caller. A failed or unavailable backend leaves the balance
     * unchanged without any signal.
     */
    void deposit(UUID uuid, long amount) {
        try {
            if (backend == Backend.MERCHANT) mAddBal.invoke(merchantInst, uuid, amount);
            else if (backend == Backend.VAULT) vDeposit.invoke(vaultEconomy, PLUGIN_NAME, uuid, BigDecimal.valueOf(amount));
        } catch (Throwable ignored) { }
    }
}
