/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): prints a warning line in
 * yellow.
 */
package com.mhdt;

import org.fusesource.jansi.Ansi;

public class Print {

    public static void warn(String message) {
        System.out.println(Ansi.ansi().fgYellow().a("[WARN] ").a(message).reset());
    }
}
