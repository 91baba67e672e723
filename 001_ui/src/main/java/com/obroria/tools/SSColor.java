package com.obroria.tools;

/** Helpers for named colours. */
public class SSColor {

private SSColor() { }

/** The key under which a colour name is listed alphabetically: the name in lower case,
 * letters and digits only ("Alice Blue (web)" gives "aliceblueweb"). */
public static String keyName(String name) {
    StringBuilder sb = new StringBuilder();
    name.toLowerCase().codePoints().filter(Character::isLetterOrDigit).forEach(sb::appendCodePoint);
    return sb.toString();
    }
}
