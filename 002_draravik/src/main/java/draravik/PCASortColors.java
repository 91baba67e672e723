/*
 * Converts colors to hue, saturation and lightness (HSL) values and reorders arrays of them in
 * place by hue, lightness, a weighted gray value, saturation or the first principal component of
 * (h, s, l), computed with Weka. Whole-array strategies implement SortAllInterface and range
 * strategies implement SortRowInterface. sortColorsAndRowwise runs one whole-array sort and then
 * applies a range sort to each consecutive block of rowLen colors. The gray-scale and PCA sorters
 * share state through each color's sortKey field, which they fill before comparing.
 */
package draravik;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import weka.attributeSelection.PrincipalComponents;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

/*
   Simple code to sort an array of PCAColors according to
   various criteria.

   To use: read in colors to a 1D array colors[] then call one of
   the sortBy... helpers, e.g. PCASortColors.sortByHue(colors).
   The rowwise helpers first sort the whole array, then sort each
   consecutive run of rowLen elements separately.
*/

public class PCASortColors {
    /*
        Extend the java.awt Color to include additional HSL information.
        In constructing, convert RGB to HSL
    */
    public static class PCAColor extends Color {
	public static final PCAColor NO_COLOR = new PCAColor(Color.BLACK);  //@NOI18N
	/**
	 * r, g and b hold 0..255 channel values; setHSL turns them into h, s and l, each in 0..1.
	 */
	int r, g, b;	double h, s, l;
	int min, max;
	/**
	 * Scratch key that the gray-scale and PCA sorters write just before they sort; between sorts
	 * it holds whatever the last such sorter left.
	 */
	double sortKey;

	public PCAColor(int r, int g, int b) {
	    super(r,g,b);
	    init();
	}
	public PCAColor(int rgb) {
	    super(rgb);
	    init();
	}
	public PCAColor(Color clr) {
	    this(clr.getRGB());
	}
	public PCAColor(String rgb) {
	    this(intForHex(rgb));
	}
	/**
	 * Must run after the super constructor, because getRed, getGreen and getBlue only return the
	 * real channels once Color holds the value; setHSL also relies on min and max being set first.
	 */
	private void init() {
	    r = getRed();
	    g = getGreen();
	    b = getBlue();
	    max = Integer.max(Integer.max(r, g), b);
	    min = Integer.min(Integer.min(r, g), b);
	    setHSL();
	}
	void setHSL() {	// RGB to HSL, all components in 0..1
	    double rd = r / 255.0,  gd = g / 255.0,  bd = b / 255.0;
	    // Example: for r=255, g=128, b=0, diff=1.0 and sum=1.0, so l=0.5; sum is not above 1, so
	    // s=1.0; red is largest, so h=(0.502-0)/1.0=0.502, and dividing by 6 gives about 0.084.
	    double diff = (max-min) / 255.0,  sum = (max+min) / 255.0;
	    l = sum / 2.0;
	    // Equal channels mean a gray with diff 0, so hue and saturation are fixed at 0 rather than
	    // dividing by zero.
	    if (max == min) 
		s = h = 0.0;
	    else {
		// Above half lightness (sum > 1) the divisor becomes 2 - sum, which keeps s within 0..1.
		s = (diff / (sum > 1.0 ? 2.0 - sum : sum));
		// Each branch places the hue in a sextant. Adding 6 when g < b lifts a negative red-based
		// value into 5..6, so after dividing by 6 the hue lies in 0..1.
		if (r == max)
		    h = (gd - bd) / diff + (gd < bd ? 6 : 0);
		else if (g == max)
		    h = (bd - rd) / diff + 2.0;
		else
		    h = (rd - gd) / diff + 4.0;
		h /= 6.0;
	    }
	}
	public static int intForHex(String h) {
	    Color clr;
	    // Only the "#rgb" short form is widened, for example "#abc" becomes "#aabbcc". h must not
	    // be null, because startsWith is called on it.
	    if (h.startsWith("#") && h.length() == 4) {	// NOI18N. convert 3 to 6 digits
	        char r = h.charAt(1);
		char g = h.charAt(2);
		char b = h.charAt(3);
		h = "#" + r + r + g + g + b + b;	// NOI18N
	    }
	    // Color.decode parses the string through Integer.decode; any text it rejects yields the
	    // black NO_COLOR.
	    try{
	        clr = Color.decode(h);
	    } catch(NumberFormatException ex) {
		clr = NO_COLOR;
	    }
	    return clr.getRGB();
	}
	double grayScale() {
	    // The weights sum to 1.0, so white gives 1.0, black 0.0 and pure green 0.67.
	    return 0.25*r/255.0 + 0.67*g/255.0 + 0.08*b/255.0;
	}

    }	// END CLASS PCAColor

    /*
       Private constructor: this class only holds static helpers.
    */
    private PCASortColors() {}

    ///////////////////////////
    // SORT ALL INTERFACE & IMPLEMENTATIONS
    // disjoint: these are completely independent of the rowwise orders.
    ///////////////////////////
    public interface SortAllInterface {
	public void sort(PCAColor[] colors);
    }

    public static class sortAllByHue implements SortAllInterface {
	@Override public void sort(PCAColor[] colors) {
	    // Equal hues keep their prior order, since Arrays.sort on objects is stable.
	    Arrays.sort(colors, (o1, o2)->Double.compare(o1.h, o2.h));
	}
    }
    public static class sortAllByLightness implements SortAllInterface {
	@Override public void sort(PCAColor[] colors) {
	    // The lightness difference is scaled by 1000 and truncated, so lightnesses closer than
	    // 0.001 compare as equal and keep their prior order.
	    Arrays.sort(colors, (o1, o2)->((int)(1000*(o1.l-o2.l))));
	}
    }
    public static class sortAllByGrayScale implements SortAllInterface {
	@Override public void sort(PCAColor[] colors) {
	    // Every key is filled before sorting so that the comparator reads current values.
	    for (PCAColor color : colors)
		color.sortKey = color.grayScale();
	    Arrays.sort(colors, (o1,o2)->Double.compare(o1.sortKey, o2.sortKey));
	}
    }
    /*
        Sorts by the first principal component of (h, s, l).
    */
    public static class sortAllByPCA implements SortAllInterface {
	@Override public void sort(PCAColor[] colors) {
	    // Builds a Weka dataset with one numeric row per color, in array order, so row i of the
	    // transformed data matches colors[i].
	    ArrayList<Attribute> atts = new ArrayList();
	    atts.add(new Attribute("h"));
	    atts.add(new Attribute("s"));
	    atts.add(new Attribute("l"));
	    Instances data = new Instances("ColorData", atts, 0);
	    int n = colors.length;
	    for (int i=0; i < n; i++) {
		double[] vals = new double[data.numAttributes()];
		vals[0] = colors[i].h;  vals[1] = colors[i].s;  vals[2] = colors[i].l;
		Instance elt = new DenseInstance(1.0, vals);
		data.add(elt);	// add data
		elt.setDataset(data);
	    }
	    try {
		PrincipalComponents pca = new PrincipalComponents();
		// If fitting or transforming throws, the colors are sorted by hue instead and no sortKey
		// is used.
		pca.buildEvaluator(data);
		Instances transformed = pca.transformedData(data);
		for (int i=0; i < n; i++)
		    colors[i].sortKey = transformed.get(i).value(0); // first component
	    } catch(Exception ex) {
		System.err.println("FAILED " + ex.getMessage());
		(new sortAllByHue()).sort(colors);	// we shouldn't get here.
		return;
	    }
	    // Math.signum reduces the difference to -1, 0 or 1, so small key differences are not lost
	    // to int truncation.
	    Arrays.sort(colors, (o1, o2)->((int)Math.signum(o1.sortKey-o2.sortKey)));
	}
    }

    ///////////////////////////
    // SORT ROW INTERFACE & IMPLEMENTATIONS
    // disjoint from the different sortAllBy's.
    ///////////////////////////
    public interface SortRowInterface {
	/**
	 * first is inclusive and last exclusive, matching Arrays.sort ranges; the implementations here
	 * do not read rowLen except to pass it on.
	 */
	public void sort(PCAColor[] colors, int first, int last, int rowLen);
    }

    public static class SortRowByIdentity implements SortRowInterface {
	// i.e. for no secondary sort. 
	@Override public void sort(PCAColor[] colors, int first, int last, 
		int rowLen) { }
    }

    public static class SortRowByLightness implements SortRowInterface {
	@Override public void sort(PCAColor[] colors, int first, int last, 
		int rowLen) {
	    // last is clamped to the array length before sorting the range.
	    Arrays.sort(colors, first, Math.min(last, colors.length), 
		    (o1, o2)->((int)(1000*(o1.l-o2.l))));
	} 
    }
    public static class SortRowBySplitLightness implements SortRowInterface {
	@Override public void sort(PCAColor[] colors, int first, int last, 
		int rowLen) {
	    Arrays.sort(colors, first, Math.min(last, colors.length), (o1,o2)->{
		    // A color counts as grayish when its saturation or its lightness is below 0.3. Grayish
		    // colors come before the others, and each group is ordered by lightness.
		    boolean grayish1 = o1.s < .3 || o1.l < .3;	// grayish colors first
		    boolean grayish2 = o2.s < .3 || o2.l < .3;
		    if (grayish1  ==  grayish2)
			return (int)(1000*(o1.l-o2.l));
		    else 
			return grayish1 ? -1 : 1;
	    });
	} 
    }
    public static class SortRowBySaturation implements SortRowInterface {
	@Override public void sort(PCAColor[] colors, int first, int last, 
		int rowLen) {
	    Arrays.sort(colors, first, Math.min(last, colors.length), 
		    (o1, o2)->Double.compare(o1.s, o2.s));
	}
    }
    public static class SortRowByGrayScale implements SortRowInterface {
	@Override public void sort(PCAColor[] colors, int first, int last,
		int rowLen) {
	    // Keys are filled for the whole array, although only [first, last) is reordered.
	    for (PCAColor color : colors)
		color.sortKey = color.grayScale();
	    Arrays.sort(colors, first, Math.min(last, colors.length), 
		    (o1, o2)->Double.compare(o1.sortKey, o2.sortKey));
	}
    }
    public static class SortRowByPCA implements SortRowInterface {
	@Override public void sort(PCAColor[] colors, int first, int last,
		int rowLen) {
	    ArrayList<Attribute> atts = new ArrayList();
	    atts.add(new Attribute("h"));
	    atts.add(new Attribute("s"));
	    atts.add(new Attribute("l"));
	    Instances data = new Instances("ColorData", atts, 0);
	    // The PCA is fitted to this range's colors alone, so each row gets its own components.
	    // last is not clamped here and must not exceed colors.length.
	    int n = last-first;
	    for (int i=0; i < n; i++) {
		double[] vals = new double[data.numAttributes()];
		vals[0] = colors[first+i].h;	
		vals[1] = colors[first+i].s;
		vals[2] = colors[first+i].l;
		Instance elt = new DenseInstance(1.0, vals);
		data.add(elt);	// add data
		elt.setDataset(data);
	    }
	    try {
		PrincipalComponents pca = new PrincipalComponents();
		pca.buildEvaluator(data);
		Instances transformed = pca.transformedData(data);
		for (int i=0; i < n; i++)
		    colors[first+i].sortKey = transformed.get(i).value(0); // first component
	    } catch(Exception ex) {
		System.err.println("FAILED " + ex.getMessage());
		(new SortRowByLightness()).sort(colors, first,  Math.min(last, colors.length),
		rowLen);	// we shouldn't get here.
		return;
	    }
	    Arrays.sort(colors, first, last, 
		    (o1, o2)->Double.compare(o1.sortKey, o2.sortKey));
	}
    }
 

    ///////////////////////////////////////////
    // A few examples of how to do color sorts
    ///////////////////////////////////////////
    public static void sortColors(PCAColor[] colors, SortAllInterface aSort) {
	aSort.sort(colors);
    }
    public static void sortColorsAndRowwise(PCAColor[] colors, int rowLen, 
	    SortAllInterface sAll, SortRowInterface sRow) {
	sAll.sort(colors);
	// Example: 10 colors with rowLen 4 give the ranges [0,4), [4,8) and [8,10). rowLen must be
	// above zero, or i never moves forward.
	for (int i=0; i < colors.length; i+=rowLen)
	    sRow.sort(colors, i, Math.min(colors.length, i+rowLen), rowLen);
    }

    //////////////////////////////////////////////
    // Color Sort HELPERs from sortColors
    //////////////////////////////////////////////
    public static void sortByHue(PCAColor[] colors) {
	// Delegates to sortColors with a fresh hue strategy; the next three helpers follow the same
	// pattern.
	sortColors(colors, new sortAllByHue());
    }
    public static void sortByLightness(PCAColor[] colors) {
	sortColors(colors, new sortAllByLightness());
    }
    public static void sortByGrayScale(PCAColor[] colors) {
	sortColors(colors, new sortAllByGrayScale());
    }
    public static void sortByPCA(PCAColor[] colors) {
	sortColors(colors, new sortAllByPCA());
    }
    ///////////////////////////////////////////////////
    // Color Sort HELPERs from sortColorsAndRowwise
    ///////////////////////////////////////////////////
    public static void sortByHueAndPCA(PCAColor[] colors, final int rowLen) {
	// Each rowwise helper sorts the whole array by hue and then reorders every block of rowLen
	// colors with its own range strategy.
	sortColorsAndRowwise(colors, rowLen, new sortAllByHue(),
		new SortRowByPCA());
    }
    public static void sortByHueAndLightness(PCAColor[] colors, final int rowLen) {
	sortColorsAndRowwise(colors, rowLen, new sortAllByHue(),
		new SortRowByLightness());
    }
    public static void sortByHueAndGrayScale(PCAColor[] colors, final int rowLen) {
	sortColorsAndRowwise(colors, rowLen, new sortAllByHue(),
		new SortRowByGrayScale());
    }
    public static void sortByHueAndSaturation(PCAColor[] colors, final int rowLen) {
	sortColorsAndRowwise(colors, rowLen, new sortAllByHue(),
		new SortRowBySaturation());
    }
    public static void sortByHueAndSplitLightness(PCAColor[] colors, final int rowLen) {
	sortColorsAndRowwise(colors, rowLen, new sortAllByHue(),
		new SortRowBySplitLightness());
    }

} // END CLASS PCASortColors
