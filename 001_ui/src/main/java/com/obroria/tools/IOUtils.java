package com.obroria.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;

/** Static helpers for file names and for opening files, URLs and class resources. */
public class IOUtils {

private IOUtils() { }

/** The text after the last "." of the last name component, without the dot; "" if there is none. */
public static String extension(String path) {
    String name = new File(path).getName();
    int dot = name.lastIndexOf('.');
    return (dot < 0) ? "" : name.substring(dot + 1);
    }
public static String extension(File f) { return extension(f.getName()); }

/** The last name component without its extension.
 * @param suffix the ending to remove; null removes whatever follows the last "."
 */
public static String basename(String path, String suffix) {
    String name = new File(path).getName();
    if (suffix != null) return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    int dot = name.lastIndexOf('.');
    return (dot < 0) ? name : name.substring(0, dot);
    }
public static String basename(File f, String suffix) { return basename(f.getName(), suffix); }

/** The URL of the jar or class folder from which cl was loaded; for a class with no code source,
 * the URL of its own class file. */
public static URL getJarURL(Class<?> cl) {
    CodeSource src = cl.getProtectionDomain().getCodeSource();
    if (src != null && src.getLocation() != null) return src.getLocation();
    return cl.getResource(cl.getSimpleName() + ".class");
    }

/** Reads the stream to its end as UTF-8 text and closes it. */
public static String readWholeFile(InputStream in) throws IOException {
    try (InputStream ins = in) { return new String(ins.readAllBytes(), StandardCharsets.UTF_8); }
    }

/** Open a locator that is a URL (http:, https:, file:, jar:), a file path, or a resource beside cl.
 * @return the open stream, or null when nothing can be opened
 */
public static InputStream getInputStream(Class<?> cl, String locator) {
    try {
        if (locator.matches("(?i)(https?|file|jar):.*")) return new URL(locator).openStream();
        File f = new File(locator);
        if (f.isFile()) return new FileInputStream(f);
        return cl.getResourceAsStream(locator);
        }
    catch (IOException ex) { return null; }
    }
}
