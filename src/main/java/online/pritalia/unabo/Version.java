/*
 * Prints the library's version, read from unabo.properties, which Maven fills with the project
 * version at build time.
 */
package online.pritalia.unabo;

import com.mhdt.Console;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.fusesource.jansi.Ansi;

public class Version {

    public static void printVersion() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("/unabo.properties")) {
            properties.load(in);
        }
        Console.wrap()
                .append(Console.Color.BLACK, Console.Color.SHELL_GRAY, " Unabo ", Ansi.Attribute.INTENSITY_BOLD)
                .append(Console.Color.WHITE, Console.Color.GREEN, " v" + properties.getProperty("version") + " ")
                .println();
    }
}
