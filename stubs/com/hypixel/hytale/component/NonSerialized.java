// Stand-in for the game server's NonSerialized marker component (the stand-in saves no entities).
package com.hypixel.hytale.component;

public final class NonSerialized {
    private static final NonSerialized INSTANCE = new NonSerialized();

    public static NonSerialized get() { return INSTANCE; }
}
