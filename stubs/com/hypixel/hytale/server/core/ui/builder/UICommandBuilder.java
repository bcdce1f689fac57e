// Stand-in for the game server's UI command builder: records the commands and checks them as the
// client would, against the documents of the asset pack (Common/UI/Custom/<path>).
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UICommandBuilder {
    private static final Pattern ID = Pattern.compile("#(\\w+)");
    private final List<String> lines = new ArrayList<>();
    private final List<String> documents = new ArrayList<>();
    private final List<String> selectors = new ArrayList<>();
    private final StringBuilder markup = new StringBuilder();

    public void append(String document) {
        documents.add(document);
        lines.add("append " + document);
    }

    public void append(String selector, String document) {
        documents.add(document);
        selectors.add(selector);
        lines.add("append " + selector + " " + document);
    }

    public void appendInline(String selector, String inlineMarkup) {
        markup.append(inlineMarkup).append('\n');
        selectors.add(selector);
        lines.add("appendInline " + selector + " " + inlineMarkup);
    }

    public void set(String selector, String value) { setValue(selector, value); }

    public void set(String selector, boolean value) { setValue(selector, value); }

    public void set(String selector, Message value) { setValue(selector, value); }

    private void setValue(String selector, Object value) {
        selectors.add(selector);
        lines.add("set " + selector + " = " + value);
    }

    public void clear(String selector) {
        selectors.add(selector);
        lines.add("clear " + selector);
    }

    public String getDocument() { return documents.isEmpty() ? "(none)" : documents.get(0); }

    public List<String> getLines() { return lines; }

    /** The first error the client would refuse the page for, or null. */
    public String check(List<UIEventBuilder.Binding> bindings) {
        StringBuilder text = new StringBuilder(markup);
        for (String document : documents) {
            try (InputStream in = UICommandBuilder.class.getClassLoader().getResourceAsStream("Common/UI/Custom/" + document)) {
                if (in == null) return "missing document " + document;
                text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return "unreadable document " + document;
            }
        }
        Set<String> ids = new HashSet<>();
        for (Matcher m = ID.matcher(text); m.find(); ) ids.add(m.group(1));
        List<String> all = new ArrayList<>(selectors);
        for (UIEventBuilder.Binding b : bindings) all.add(b.selector());
        for (String selector : all)
            for (Matcher m = ID.matcher(selector); m.find(); )
                if (!ids.contains(m.group(1))) return "no element #" + m.group(1) + " for " + selector;
        return null;
    }
}
