package com.obroria.tools;

import java.awt.Toolkit;
import java.io.IOException;

/** Tells the user about events and failures, on the console. */
public class Message {

private Message() { }

/** Sounds the bell and shows msg. */
public static void beep(String msg) {
    Toolkit.getDefaultToolkit().beep();
    show(msg);
    }

public static void show(String msg) { System.out.println(msg); }

public static void exception(String what, Exception ex) { System.out.println("Failed " + what + ": " + ex); }

public static void fileException(String what, IOException ex) { exception(what, ex); }
}
