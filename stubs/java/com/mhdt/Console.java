/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): coloured console output
 * through jansi, with only the members this project calls.
 */
package com.mhdt;

import org.fusesource.jansi.Ansi;

public class Console {

    /**
     * Colours as 256-colour palette indexes.
     */
    public enum Color {
        BLACK(0), WHITE(15), GREEN(2), RED(1), PINK(205), SHELL_GRAY(250);

        final int index;

        Color(int index) {
            this.index = index;
        }
    }

    private final Ansi ansi = Ansi.ansi();

    public static Console wrap() {
        return new Console();
    }

    public static void log(Object message) {
        System.out.println(message);
    }

    /**
     * Appends text in the given foreground and background colours with optional attributes, then
     * resets, so each segment carries its own style.
     */
    public Console append(Color foreground, Color background, String text, Ansi.Attribute... attributes) {
        ansi.fg(foreground.index).bg(background.index);
        for (Ansi.Attribute attribute : attributes) {
            ansi.a(attribute);
        }
        ansi.a(text).reset();
        return this;
    }

    public void println() {
        System.out.println(ansi);
    }
}
