package com.obroria.tools.ui.blox;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

/** A JPanel laid out by a BoxLayout along one axis, which can open itself in a window. */
public class Blox extends JPanel {
private JFrame frame = null;

/** @param axis a BoxLayout axis, such as BoxLayout.Y_AXIS */
public Blox(int axis) { setLayout(new BoxLayout(this, axis)); }

public void addMany(Component[] parts) {
    for (Component c : parts) add(c);
    }

public static Blox createHorizontalBlox(Component[] parts) {
    Blox val = new Blox(BoxLayout.X_AXIS);
    val.addMany(parts);
    return val;
    }
public static Component createHorizontalGlue() { return Box.createHorizontalGlue(); }
public static Component createHorizontalStrut(int width) { return Box.createHorizontalStrut(width); }

/** Shows this Blox in a new, packed JFrame that disposes on close. */
public void openWindow(String title) {
    frame = new JFrame(title);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setContentPane(this);
    frame.pack();
    frame.setVisible(true);
    }

/** The frame of the latest openWindow(), or null */
public JFrame getFrame() { return frame; }
}
