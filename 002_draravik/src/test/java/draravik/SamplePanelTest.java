/*
 * Opens the sample window, checks that the "Click Me" button fits in its panel, paints the panel
 * off-screen to find royal purple at its left and right frame edges, then clicks the button and
 * waits until the window is disposed.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class SamplePanelTest {

    @Test
    void buttonFramedInPurpleAndClickClosesTheWindow() throws Exception {
        JFrame frame = SamplePanel.openWindows()[0];
        Gui.await(frame::isShowing);
        SamplePanel panel = (SamplePanel) frame.getContentPane().getComponent(0);
        assertEquals("Click Me", panel.clickme.getText());
        assertTrue(panel.getWidth() > panel.clickme.getWidth(), "the button fits in its panel");

        BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Gui.onEdt(() -> panel.paint(img.getGraphics()));
        // The 8 and FUDGE offsets must match SamplePanel's own layout; for example, a 300-wide
        // panel with a 100-wide button gives left = 96, and the mirrored right sample is then 299
        // - 96 = 203.
        int left = (panel.getWidth() - panel.clickme.getWidth() - 8) / 2;
        int middle = (panel.getHeight() - panel.clickme.getHeight() - 8) / 2 - SamplePanel.FUDGE + panel.clickme.getHeight() / 2;
        assertEquals(SamplePanel.ROYAL_PURPLE.getRGB(), img.getRGB(left, middle));
        assertEquals(SamplePanel.ROYAL_PURPLE.getRGB(), img.getRGB(panel.getWidth() - 1 - left, middle));

        Gui.onEdt(panel.clickme::doClick);
        Gui.await(() -> !frame.isDisplayable());
    }
}
