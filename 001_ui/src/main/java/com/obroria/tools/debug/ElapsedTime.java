package com.obroria.tools.debug;

/** A stopwatch, started when it is created. */
public class ElapsedTime {
private final long start = System.nanoTime();

/** Prints the label with the milliseconds elapsed since creation. */
public void print(String label) {
    System.out.println(label + ": " + (System.nanoTime() - start) / 1000000 + " ms");
    }
}
