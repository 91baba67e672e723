package draravik;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/*
  A scroll pane whose vertical scroll distance can be set separately
  for a click on the arrows and for one step of the mouse wheel.
*/

@SuppressWarnings("serial")
public class ZBScrollPane extends JScrollPane {
   //////////////////
   // DATA MEMBERS
   //////////////////
    int arrowUnitsIncr, wheelUnitsIncr;
    // pixels per arrow click and per wheel step in the test windows
    final static int UNIT_SCROLL_PIXELS = 91;

    /**
     * Both values are in pixels.
     */
    int getUnitsForArrowClick() {  return arrowUnitsIncr; }
    int getUnitsForWheelStep() {  return wheelUnitsIncr; }

    /**
     * Only the arrow increment is installed on the scrollbar; the wheel increment is swapped in
     * per wheel event.
     */
    void setUnitIncrements(int arrowUnits, int wheelUnits) {
	arrowUnitsIncr = arrowUnits;
	wheelUnitsIncr = wheelUnits;
	getVerticalScrollBar().setUnitIncrement(arrowUnitsIncr);
    }

    ///////////////
    // START CONSTRUCTORS
    ///////////////
    /*
       Creates the pane with no view; any view set later is made focusable.
    */
    public ZBScrollPane(int vsbPolicy, int hsbPolicy) {
	super(null, vsbPolicy, hsbPolicy);	// create JViewport with null view
	// Ensures wheel events reach processMouseWheelEvent.
	enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);  // processMWE added
	JViewport vp = super.getViewport();
	// Fires on every viewport change, including a new view, so whichever view is current can take
	// keyboard focus.
	vp.addChangeListener(e->{
	    Component scrollee = vp.getView();
    	    if (scrollee != null) {
                scrollee.setFocusable(true);
            }
	});
    }

    public ZBScrollPane() {
	this(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }    // END CTORS
    /////////////////////////////////////////////////////
    // START SCROLL PANE-SPECIFIC METHODS
    /////////////////////////////////////////////////////
    /*
	For unit-scroll wheel events, scroll one wheel increment per
	notch, then restore the arrow-click increment.
    */
    @Override protected void processMouseWheelEvent(MouseWheelEvent e) {   
	// Block scrolls, and any event while there is no view, pass through unchanged.
	if (getViewport().getView() != null
	&& e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
		getVerticalScrollBar().setUnitIncrement(wheelUnitsIncr);
		// A scroll amount of 1 makes each notch move exactly one wheel increment instead of the
		// platform's units per notch times it.
		int replaceSystemUnitsPerClick = 1;
		Component source = (Component)(e.getSource() );
		MouseWheelEvent replaceMe = new MouseWheelEvent(
		source,
		e.getID(),
		e.getWhen(),
		e.getModifiers(),
		e.getX(), e.getY(),
		e.getXOnScreen(),
		e.getYOnScreen(),
		e.getClickCount(),
		e.isPopupTrigger(),
		e.getScrollType(),
		replaceSystemUnitsPerClick,
		e.getWheelRotation());
	    super.processMouseWheelEvent(replaceMe);
		// Restore this so arrow clicks keep their own increment.
		getVerticalScrollBar().setUnitIncrement(arrowUnitsIncr);
	} else 
	    super.processMouseWheelEvent(e);
    }

    ///////////////
    // START UTILITY METHODS
    ///////////////
    static int winNum = 0;
    public static JFrame openOneWindow(ZBScrollPane subject, String name,
	    JComponent contents) {
	// Arrow and wheel both use the same 91 pixels in the test windows.
	subject.setUnitIncrements(UNIT_SCROLL_PIXELS, UNIT_SCROLL_PIXELS);	// order
	subject.setViewportView(contents);
	JFrame frame = new JFrame(name);
	frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	subject.setBorder(BorderFactory.createEmptyBorder(2,5,2,0));
	frame.setContentPane(subject);
	frame.setPreferredSize(new Dimension(165, 400));	//temp arbitrary size
	winNum++;
	// Each new window is offset further: the first at (10,20), the second at (20,40).
	frame.setLocation(10*winNum, 20*winNum);	//temp arbitrary location    
	frame.pack();
	SwingUtilities.invokeLater(()->{
	    frame.setVisible(true);
	});
	return frame;
    }
 
    /*
	Opens two test windows: a long text and a large image.
    */
    public static JFrame[] openWindows() {
	JTextArea text = new JTextArea();
	text.append("test scroll increments\n");
	text.append("keys, wheel, arrows, outside elevator\n");
	// A thousand numbered lines with a dash line every ten make text tall enough to scroll.
	for (int i=0; i < 1000; i++) {
	    if (i % 10 == 0)
		text.append("--------------\n");
	    text.append("" + i + "\n");
	}
	JFrame f1 = openOneWindow(new ZBScrollPane(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER),
		"Text Scroll Test", text);  //@NOI18N

	// a large image, also scrolling horizontally
       	BufferedImage dgm;
	try {
	    URL world = new URL("http://photos.example/images/bigworldmap.jpg");
	    dgm = ImageIO.read(world);
	    // An answer that no image reader can decode gives null; that is a failed read too.
	    if (dgm == null) throw new IOException("no image at " + world);
	} catch (IOException ex) {
	    // A failed read ends the process with status 3; the null assignment only satisfies
	    // definite assignment, since exit does not return.
	    System.exit(3);
	    dgm = null;
	}
	final JPanel panel2 = new JPanel();
	panel2.add(new JLabel( new ImageIcon( dgm )));
	JFrame f2 = openOneWindow(new ZBScrollPane(), "Image ScrollTest",
	panel2);	// @NOI18N

	return new JFrame[] { f1, f2 };
    }
    /*
       When embedding in a larger program, omit the main()
    */
    public static void main(String[] args)  {
		openWindows();
    }
} //END CLASS ZBScrollPane
