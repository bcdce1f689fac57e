// Stand-in for the game server's page manager: opens (prints) a player's page and runs its clicks.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public class PageManager {
    private InteractiveCustomUIPage<?> page;
    private List<UIEventBuilder.Binding> bindings = List.of();

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder ev = new UIEventBuilder();
        page.build(ref, cmd, ev, store);
        String error = cmd.check(ev.getBindings());
        if (error != null) {
            say(page, "UI error: " + error);
            return;
        }
        this.page = page;
        this.bindings = ev.getBindings();
        say(page, "page " + cmd.getDocument());
        for (String line : cmd.getLines()) say(page, "  " + line);
        for (int i = 0; i < bindings.size(); i++) say(page, "(" + (i + 1) + ") " + bindings.get(i));
    }

    /** Activates binding number n (from 1) of the open page; false when there is none. */
    public boolean click(int n, Ref<EntityStore> ref, Store<EntityStore> store) {
        if (page == null || n < 1 || n > bindings.size()) return false;
        page.receive(ref, store, bindings.get(n - 1).data());
        return true;
    }

    private static void say(InteractiveCustomUIPage<?> page, String text) { page.playerRef.sendMessage(Message.raw(text)); }
}
