package com.obroria.tools.ui;

/** An integer read from text: decimal, or hexadecimal after "0x"; an optional sign; blanks around ignored. */
public class INumber {
private final char format;
private final int val;

private INumber(char f, int v) { format = f; val = v; }

/** @return null for null; otherwise an INumber whose format is 'd' (decimal), 'x' (hexadecimal)
 * or 'u' (no usable integer) */
public static INumber parseNumb(String s) {
    if (s == null) return null;
    String t = s.trim();
    String sign = "";
    if (t.startsWith("-") || t.startsWith("+")) { sign = t.substring(0, 1); t = t.substring(1); }
    char f = 'd';
    int radix = 10;
    if (t.startsWith("0x") || t.startsWith("0X")) { f = 'x'; radix = 16; t = t.substring(2); }
    // a second sign, or blanks between the sign and the digits, are not accepted
    if (t.isEmpty() || !Character.isLetterOrDigit(t.charAt(0))) return new INumber('u', 0);
    try { return new INumber(f, Integer.parseInt(sign + t, radix)); }
    catch (NumberFormatException ex) { return new INumber('u', 0); }
    }

/** 'd' decimal, 'x' hexadecimal, 'u' unusable */
public char getFormat() { return format; }
public int getVal() { return val; }
}
