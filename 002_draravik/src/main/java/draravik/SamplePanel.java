package draravik;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/*
A simple JFrame template involving just one component and one
event handler.  Clicking the button posts a WINDOW_CLOSING event
for the enclosing window; the frame is shown via EventQueue.invokeLater().
*/

@SuppressWarnings("serial")
public class SamplePanel extends JPanel {

    //////////////////
    // STATIC DATA
    //////////////////
    // eye-candy constants:
    static final Color ROYAL_PURPLE = new Color(0x6B3FA0);	// almost
    static final Stroke STROKE5 = new BasicStroke(5.0f);
    static final Font FONT14 = new Font("Serif", Font.BOLD, 14);  //@NOI18N
    static final int FUDGE=7;

    //////////////////
    // DATA MEMBERS
    //////////////////
    JButton clickme;	// the only "GUI component" in this GUI.

    ///////////////
    // START CONSTRUCTORS
    ///////////////
    /*
    We recommend putting all initialization in one place, which is
    not really possible when mixing sub-hierarchies like Swing with AWT.    
    */
    private void init() {
	clickme = new JButton("Click Me");  //@NOI18N
	add(clickme, BorderLayout.CENTER);
	// The button has not been laid out yet, so its height is 0 here and the panel is 50 high;
	// the width comes from the button's preferred width, 20 more.
	setPreferredSize(new Dimension(
		clickme.getPreferredSize().width + 20, clickme.getHeight() + 50));
	clickme.addActionListener(e ->  {
	    Component root = SwingUtilities.getRoot(this);
	    // getRoot may give null or a non-Window; only a Window can receive the closing event.
	    if (root instanceof Window) { // qualify to post event to the EQ
		// A posted WINDOW_CLOSING runs the frame's default close operation, as if the user had
		// closed it.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent
		(new WindowEvent( (Window)root,
		WindowEvent.WINDOW_CLOSING));
	    }
	});
    } // private init:

    public SamplePanel() {
	super();
	// paintComponent reads clickme, so it must exist before the first paint.
	init();	// (must) avoid null on first paint
    }	// END CTORS

    ///////////////
    // START UTILITY METHODS
    ///////////////
    /*
        Here's a way to draw around a button.
    */
   @Override
   public void paintComponent(Graphics g) {
       super.paintComponent(g);
       Graphics2D g2 = (Graphics2D)g;
       int w = clickme.getWidth();
       int h = clickme.getHeight();
       // The outline is 8 pixels larger than the button, centered, and raised by FUDGE. Example: a
       // 100x50 panel and an 80x30 button give x=6 and y=-1.
       RoundRectangle2D.Double outline = new RoundRectangle2D.Double(
	       (getWidth()-w-8)/2, (getHeight()-h-8)/2 - FUDGE, w+8, h+8, 
	       10.0, 10.0);
       g2.setStroke(STROKE5);
       g2.setColor(ROYAL_PURPLE);
       g2.draw(outline);
   }    

    public static class TestFrame extends JFrame {
	public static TestFrame create(JComponent contents) {
	    TestFrame f = new TestFrame();
	    f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    f.setLocation(100, 20);	//temp arbitrary location 
	    f.getContentPane().setLayout(new BorderLayout());
	    f.add(BorderLayout.CENTER, contents);
	    f.pack();
	    return f;
	}
    } // class
 
    /*
	Builds the frame and shows it on the event dispatch thread.
    */
    public static JFrame[] openWindows() {
	SamplePanel frameContents = new SamplePanel();
	TestFrame outer = TestFrame.create(frameContents);
	// The frame is built on the calling thread and shown on the event dispatch thread.
	EventQueue.invokeLater(() -> {	
	    outer.setVisible(true);
	});
	return new JFrame[] { outer };       
    }
    
    /*
       When embedding in a larger program, omit the main()
    */
   public static void main(String[] args)  {
	openWindows();
   }

} //END CLASS SamplePanel
