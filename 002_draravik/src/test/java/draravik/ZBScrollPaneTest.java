/*
 * Drives ZBScrollPane with real Swing events. One test sets separate arrow and wheel step sizes
 * and reads the view position after each scroll. The other opens the program's text and image
 * windows and checks their titles, the wheel step, the oversized picture and that both scroll bars
 * are visible.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

import org.junit.jupiter.api.Test;

class ZBScrollPaneTest {

    /**
     * Finds the scroll bar's downward arrow button and sends it a button-1 press followed by a
     * release, so the arrow steps the bar once.
     */
    static void clickDownArrow(JScrollBar bar) {
        BasicArrowButton down = Gui.find(bar, BasicArrowButton.class, b -> b.getDirection() == SwingConstants.SOUTH);
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            down.dispatchEvent(new MouseEvent(down, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                    2, 2, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void arrowClickAndWheelStepScrollTheirOwnDistances() throws Exception {
        JPanel tall = new JPanel();
        tall.setPreferredSize(new Dimension(100, 5000));
        ZBScrollPane pane = new ZBScrollPane();
        JFrame frame = ZBScrollPane.openOneWindow(pane, "scroll", tall);
        Gui.await(frame::isShowing);
        int[] y = new int[3];
        // Everything runs in one event-thread task, so each position is read straight after its
        // own scroll has been handled.
        Gui.onEdt(() -> {
            // Arrows step 7 pixels and wheel steps 40. One arrow click gives 7, then one wheel
            // notch (rotation 1, amount 3) adds 40 to reach 47, not 3 × 40, and another arrow
            // click gives 54.
            pane.setUnitIncrements(7, 40);
            clickDownArrow(pane.getVerticalScrollBar());
            y[0] = pane.getViewport().getViewPosition().y;
            pane.dispatchEvent(new MouseWheelEvent(pane, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
                    20, 20, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
            y[1] = pane.getViewport().getViewPosition().y;
            clickDownArrow(pane.getVerticalScrollBar());
            y[2] = pane.getViewport().getViewPosition().y;
        });
        // The frame is closed before asserting, because the positions were already copied into y
        // on the event thread.
        frame.dispose();
        assertArrayEquals(new int[] { 7, 47, 54 }, y);
    }

    @Test
    void programOpensTextAndImageWindows() throws Exception {
        // This is set up before the windows open, so their loading already goes through it.
        Gui.useWebStub();
        JFrame[] frames = ZBScrollPane.openWindows();
        Gui.await(() -> frames[0].isShowing() && frames[1].isShowing());
        assertEquals("Text Scroll Test", frames[0].getTitle());
        assertEquals("Image ScrollTest", frames[1].getTitle());
        ZBScrollPane imagePane = (ZBScrollPane) frames[1].getContentPane();
        assertEquals(ZBScrollPane.UNIT_SCROLL_PIXELS, imagePane.getUnitsForWheelStep());
        Icon map = Gui.find(imagePane, JLabel.class, l -> l.getIcon() != null).getIcon();
        // The picture must be larger than the frame in both directions, which is what makes both
        // scroll bars show in the next check.
        assertTrue(map.getIconWidth() > frames[1].getWidth() && map.getIconHeight() > frames[1].getHeight());
        assertTrue(imagePane.getHorizontalScrollBar().isShowing() && imagePane.getVerticalScrollBar().isShowing());
        for (JFrame f : frames) f.dispose();
    }
}
