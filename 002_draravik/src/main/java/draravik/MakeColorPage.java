/*
 * Builds a color reference page as a PHP file from a CSV list of colors and a page template,
 * behind a Swing panel of locator fields, spinners and sort buttons. A button click reads the
 * list, or reuses the cached one, and sorts a copy of it by the button's name. It then finds a
 * readable template and copies it line by line into ./stem-button.php, inserting table rows after
 * marker lines. While the page is written, grays are taken out of the shared colorTable and rows
 * are written from what remains; genPage restores the full list afterwards. Each locator falls
 * back to the last location that worked, then to a fixed fallback URL.
 */
package draravik;

import com.obroria.tools.IOUtils;
import com.obroria.tools.Message;
import com.obroria.tools.SSColor;
import com.obroria.tools.encoding.PrintableEncodings;
import com.obroria.tools.ui.blox.Blox;

import draravik.PCASortColors.PCAColor;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.InputMismatchException;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 *  Class that builds a color reference page from a CSV list
 *  of colors and a page template.
 */

public class MakeColorPage extends Blox {


    /**
     * Used with matches(), so the whole string must be '#' plus exactly six hex digits: "#1A2b3C"
     * passes, "1A2B3C" and "#1A2B3C0" fail.
     */
    static final Pattern RGB_PAT = Pattern.compile("#[0-9A-Fa-f]{6}");
    /**
     * The greedy first group makes the split happen at the last " (": "Red (web)" gives "Red" and
     * "(web)", and "A (b) (c)" gives "A (b)" and "(c)".
     */
    static final Pattern NAME_SPLIT = Pattern.compile("(.*) (\\(.*)");
    static final Pattern KEY_PAT = Pattern.compile("[a-z]+");


    /**
     * Code elsewhere downcasts every element to KColor, so entries are expected to be KColor
     * instances; during page writing this list temporarily lacks the grays.
     */
    ArrayList<PCASortColors.PCAColor> colorTable = new ArrayList<>();
    String colorlistFallback = "http://colortools.example/pictools/colorlist.csv";
    JTextField colorListLocator = new JTextField(colorlistFallback);
    /**
     * Locator that colorTable was last loaded from; it stays null until the first successful read.
     */
    String existingColorList = null;

    JTextField templateLocator = new JTextField("colorPageTemplate.php");
    String templateLocatorFallback = "http://colortools.example/Java/tutorials/draravik/colorPageTemplate.php";
    /**
     * Set by getTplStream to the last template locator that opened and could be read.
     */
    String existingTemplate = null;

    /**
     * The output file is ./stem-buttonName.php, for example ./colorrows-byHue.php with the
     * defaults.
     */
    String outputStemDefault = "colorrows";
    JTextField outputStem = new JTextField(outputStemDefault);
    JLabel message = new JLabel("   ");

    /**
     * Arguments are default, min, max, step; nColumns is the number of cells per row and of
     * columns per block.
     */
    IntSpinner nColumns = new IntSpinner(25, 10, 40, 1);
    IntSpinner blockHeight = new IntSpinner(5, 1, 40, 1);
    /**
     * A color counts as gray when max - min is less than or equal to this value; the test uses <=.
     */
    IntSpinner grayMaxDiff = new IntSpinner(2, 0, 10, 1);


    /*
        ColorList is cached in the color table.  It is read in when
        sort/publish buttons are clicked, unless the color table is
        already loaded from this location.  If the read fails, the
        previously read list is kept; failing that, the fallback
        location is tried.
    */

    public boolean readColorList() {
        // Tries in order: reuse the cached table, read the typed locator, keep the previous list,
        // read the fallback. It returns false only when all of these fail, and then leaves
        // colorTable unchanged.
        String listName = colorListLocator.getText();
        ArrayList<PCASortColors.PCAColor> incomingList = null;
        // Reusing colorTable for an unchanged locator skips a reread.
        if (listName.equals(existingColorList)) incomingList = colorTable;

        if (incomingList == null) {
            // A null stream makes parseColorStream return null, which moves on to the next
            // attempt. A readable list with no valid rows yields an empty list, not null, and is
            // accepted.
            InputStream colorStream = IOUtils.getInputStream(MakeColorPage.class, listName);
            incomingList = parseColorStream(colorStream);
        }
        if ((incomingList == null) && (existingColorList != null)) {
            incomingList = colorTable;
            // Resetting the field to the old locator keeps existingColorList, set below from the
            // field, naming where colorTable really came from.
            colorListLocator.setText(existingColorList);
            showMsg("failed to read " + listName + ";  revert color list to " + existingColorList);
        }
        if (incomingList == null) {
            InputStream colorStream = IOUtils.getInputStream(MakeColorPage.class, colorlistFallback);
            incomingList = parseColorStream(colorStream);
            colorListLocator.setText(colorlistFallback);
            showMsg("revert to color list fallback: " + colorlistFallback);
        }
        if (incomingList == null) {
            showMsg("no colorlist found");
            colorListLocator.setText("");
            return false;
        }
        // existingColorList is taken from the field, which now holds the locator actually used:
        // the typed one, the previous one or the fallback.
        colorTable = incomingList;
        existingColorList = colorListLocator.getText();
        return true;
    }

    /**
     * Carries one page's data from handleButton into the writers: button name, a snapshot of the
     * column count, the sorted colors, and the reader and writer that genPage assigns.
     */
    public static class Bucket {
        String button;
        int nCols;
        PCASortColors.PCAColor klrs[];
        Reader tplrdr; 
        /**
         * Null until genPage sets it, so the write methods work only when called from genPage.
         */
        Writer wrtr; 

        public Bucket(String btn, int cols, PCASortColors.PCAColor[] klrs) {
            button = btn; nCols = cols; this.klrs = klrs;
        }
    }
        

    /* Links to /wiki/ pages get their page name URL-encoded. */

    static class KColor extends PCAColor {
        /**
         * fullName is the NAME column as read, hashRGB the RGB column, and variant the VARIANT
         * column, which is empty or one digit once verified.
         */
        String fullName;
        String link;
        String hashRGB;
        String keyName;
        String variant;
        public KColor(String hex6, String varDigit, String name, String ref) {
            super(hex6);
            fullName = name;
            link = ref;
            hashRGB = hex6;
            variant = varDigit;
            keyName = SSColor.keyName(name);
            if (link.startsWith("/wiki/")) {
                try {
                    // URLEncoder turns spaces into '+' and parentheses into %28 and %29, so
                    // "/wiki/Red (web)" becomes "/wiki/Red+%28web%29". UTF-8 is a charset every
                    // Java platform must support, so the catch is not reached.
                    link = "/wiki/" + URLEncoder.encode(link.substring(6), "UTF-8");
                } catch (UnsupportedEncodingException uxe) { }
            }
        }

        boolean verifyRGB() { 
            return RGB_PAT.matcher(hashRGB).matches();
        }

        /**
         * An empty variant or a single digit '0' to '9' passes; "12", "a" or any longer string
         * fails.
         */
        boolean verifyVariant() {
            switch (variant.length()) {
            case 0: return true;
            case 1:  char var = variant.charAt(0);
                     return (('0' <= var) && (var <= '9'));
            default: return false;
            }
        }

        /**
         * Checked after the wiki encoding, which keeps the "/wiki/" prefix.
         */
        boolean verifyLink() {
            return (link.isEmpty() 
                            || link.startsWith("/wiki/")
                            || link.startsWith("http://")
                            || link.startsWith("https://"));
        }

        /**
         * The header names RGB, NAME, VARIANT and LINK must match exactly. The KColor is built
         * first and then checked, and a null return means the row is dropped.
         */
        static KColor scanCSVRecord(CSVRecord data) {
            String rgbIn = null;
            String name = null;
            String variant = null;
            String link = null;
            // A missing column, or a row with fewer values than the header, throws
            // IllegalArgumentException; the row is reported and skipped like any other invalid row.
            try {
                rgbIn = data.get("RGB");
                name = data.get("NAME");
                variant = data.get("VARIANT");
                link = data.get("LINK");
                KColor klr = new KColor(rgbIn, variant, name, link);
                if (!klr.verifyRGB())     throw new InputMismatchException();
                if (!klr.verifyVariant()) throw new InputMismatchException();
                if (!klr.verifyLink())    throw new InputMismatchException();
                return klr;
            } catch (InputMismatchException | IllegalArgumentException ex) {
                // Values not yet read when the failure happened print as null.
                System.out.println("Failed for " + rgbIn + ", " + name + ", " + variant + ", " + link);
                return null;
            }
        }

    }



    public MakeColorPage() {
        // If the working directory is not writable, the panel gets only a notice label and no
        // buttons, so no page can be generated from it.
        super(1);
        File dot = new File(".");
        if (!dot.canWrite()) {
            Message.beep("Cannot write to directory " + dot.getAbsolutePath());
            add(new JLabel("Cannot write output files to " + dot.getAbsolutePath()));
            return;
        }
        message.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // Each button's label is also the key that sortByButton switches on and part of the output
        // file name.
        addMany(
                new Component[] { 
                    labeledField("CSV List of Colors", colorListLocator),
                    labeledField("Template for output", templateLocator),
                    createHorizontalBlox(
                        new Component[] { 
                            createHorizontalGlue(),
                            new JLabel("Output file: ./"),
                            outputStem, 
                            new JLabel("<html>-<i>buttonName</i>.php</html>"),
                            createHorizontalGlue()
                        }),
                    labeledField("# columns", nColumns),
                    labeledField("# rows per block", blockHeight),
                    labeledField("gray if max-min < ", grayMaxDiff),
                    createHorizontalBlox(
                        new Component[] { 
                            createButton("byHue"),
                            createButton("byLightness"),
                            createButton("byGrayScale"),
                            createButton("byPCA"),
                        }),
                    createHorizontalBlox(
                        new Component[] { 
                            createButton("byHueAndPCA"),
                            createButton("byHueAndLightness"),
                            createButton("byHueAndGrayScale")
                        }),
                    createHorizontalBlox(
                        new Component[] { 
                            createButton("byHueAndSaturation"),
                            createButton("byHueAndSplitLightness"),
                            createButton("blocks"),
                        }),
                    message,
                });
    }

    Blox labeledField(String label, JComponent field) {
        // Glue on both sides centers the label and field in the row.
        return createHorizontalBlox(
                    new Component[] { 
                        createHorizontalGlue(),
                        new JLabel(label), 
                        createHorizontalStrut(6),
                        field, 
                        createHorizontalGlue()
                    });
    }

    JButton createButton(String name) {
        JButton val = new JButton(name);
        // The listener passes the label text, so a label must match a case in sortByButton to get
        // a sort.
        val.addActionListener(le -> handleButton(name));
        return val;
    }

    public void addColor(String rgb, String varDigit, String name, String ref) {
        // Unlike rows read from CSV, colors added here pass none of the verify checks.
        colorTable.add(new KColor(rgb, varDigit, name, ref));
    }

    public ArrayList<PCAColor> 
            setColorTable(ArrayList<PCAColor> tbl) {
        // existingColorList is untouched, so a later readColorList with the same locator keeps
        // this new table instead of rereading.
        ArrayList<PCAColor> old = colorTable;
        colorTable = tbl;
        return old;
    }

    public ArrayList<PCASortColors.PCAColor> 
            parseColorStream(InputStream istr) {
        // Returns null for a null stream or an IOException, and otherwise a list, possibly empty.
        // The reader uses the platform default charset.
        if (istr == null) return null;
        ArrayList<PCAColor> table = new ArrayList<>();
        try (InputStreamReader irdr = new InputStreamReader(istr);
             BufferedReader brdr = new BufferedReader(irdr))  { 

            // The first record is the header that names columns, and lines starting with '!' are
            // skipped as comments.
            CSVParser parser = CSVFormat.DEFAULT
                            .withFirstRecordAsHeader()
                            .withCommentMarker('!')
                            .parse(brdr);
            for (CSVRecord colorData : parser) {
                KColor col = KColor.scanCSVRecord(colorData);
                if (col != null)
                    table.add(col);
            }
        } 
        catch (IOException iox) { 
            return null;
        }
        return table;
    }

    int countGray() {
        int cnt = 0;
        for (PCAColor clr : colorTable) {
            KColor klr = (KColor) clr;
            // The same gray test as writeColorTable, using the spinner's current value.
            if ((klr.max - klr.min) <= grayMaxDiff.getInt())
                cnt++;
        }
        return cnt;
    }

    void writeColorTD(KColor klr, Writer wrtr) throws IOException {
        String name = klr.fullName;
        String parens = "";
        // For "Red (web)" with variant "2" the cell gets cnm='Red 2 (web)'. A name without
        // parentheses ends in a trailing space, as in cnm='Red '.
        Matcher m = NAME_SPLIT.matcher(klr.fullName);
        if (m.matches()) {
            name = m.group(1);
            parens = m.group(2);
        }
        wrtr.append("    <td style='background-color:")
            .append(klr.hashRGB)
            .append("' cnm='")
            .append(PrintableEncodings.entify(name))
            .append(klr.variant.isEmpty() ? "" : " " + klr.variant)
            .append(" ")
            .append(PrintableEncodings.entify(parens))
            .append("' reflink='")
            .append(PrintableEncodings.entify(klr.link))
            .append("'>")
            .append("</td>\n");
    }

    void writeGrayRows(ArrayList<KColor> grays, Writer wrtr) throws IOException {
        // The heading row is left open; the first cell's </tr> closes it, and with no grays the
        // final </tr> does.
        wrtr.append("<tr><td colspan='" + nColumns.getInt() + "'><b>GRAYS</b></td>");
        KColor[] agrays = grays.toArray(new KColor[grays.size()]);
        // The difference is scaled by 1000 and truncated, so lightness values less than 0.001
        // apart compare equal: 0.5004 against 0.5 gives (int)0.4 = 0.
        Arrays.sort(agrays, (o1, o2) -> (int) (1000.0 * (o1.l - o2.l)));
        int count = 0;
        for (KColor klr : agrays) {
            // A new row starts every nColumns cells: 30 grays with 25 columns give rows of 25 and
            // 5.
            if ((count % nColumns.getInt()) == 0) {
                wrtr.append("</tr>\n");
                wrtr.append("\n<tr>\n");
            }
            count++;
            writeColorTD(klr, wrtr);
        }
        wrtr.append("</tr>\n");
    }

    /**
     * Uses buck.nCols, the column count when the button was clicked. As with grays, the first
     * </tr> closes the open COLORS heading row, and 60 colors at 25 columns give rows of 25, 25
     * and 10.
     */
    void writeColorRows(Bucket buck) throws IOException { 
        int count = 0;
        for (PCAColor klr : buck.klrs) {
            if ((count % buck.nCols) == 0) {
                buck.wrtr.append("</tr>\n");
                buck.wrtr.append("\n<tr>\n");
            }
            count++;
            writeColorTD((KColor) klr, buck.wrtr);
        }
        buck.wrtr.append("</tr>\n");
    }

    void writeColorBlocks(Bucket buck) throws IOException { 
        // Pads the count up to whole blocks: 25 columns by 5 rows gives 125 per block, and 300
        // colors give xN = 3 × 125 = 375, leaving 75 padding slots.
        int blockSize = nColumns.getInt() * blockHeight.getInt();
        int nColors = colorTable.size();
        int xN = (int) Math.ceil(nColors * 1.0 / blockSize) * blockSize;
        KColor[] block = new KColor[xN];
        // When the array is larger than the list, toArray writes a null after the last element;
        // the loop below overwrites that slot and the rest with the dummy.
        colorTable.toArray(block);
        Arrays.sort(block, 0, nColors, (o1, o2) -> Double.compare(o1.h, o2.h));
        // The padding is only a sentinel compared by identity and is printed as an empty cell, but
        // its color values still decide where it lands in the last block's sorts.
        KColor dummy = new KColor("#FFFFFF", "9", "Dummy black", "");
        for (int i = nColors; i < xN; i++) block[i] = dummy;
        for (int startBlock = 0; startBlock < xN; startBlock += blockSize) {
            // Each block is sorted by lightness, with saturation breaking ties. The scale 50 means
            // lightness values in the same band of 0.02 count as equal.
            Arrays.sort(block, startBlock, (startBlock + blockSize), (o1, o2) -> {
                // With 50 bands, lightness 0.401 and 0.419 both give 20 and tie, while 0.419 and
                // 0.421 give 20 and 21.
                int l = Integer.compare((int) (50.0 * o1.l), (int) (50.0 * o2.l));
                if (l != 0) return l;
                return Double.compare(o1.s, o2.s);
            });
            // now fix saturation to be sorted stronger to weaker rather than weaker to stronger
            
            for (int colX = startBlock; colX < startBlock + blockSize; colX += blockHeight.getInt())
                Arrays.sort(block, colX, colX + blockHeight.getInt(), (o1, o2) -> Double.compare(o2.s, o1.s));
            // Output is column-major: index startBlock + r + c × blockHeight, so each run of
            // blockHeight entries sorted above fills one printed column top to bottom.
            for (int r = 0; r < blockHeight.getInt(); r++) {
                buck.wrtr.append("<tr>\n");
                for (int c = 0; c < nColumns.getInt(); c++) {
                    int i = startBlock + r + c * blockHeight.getInt();
                    KColor klr = block[i];
                    if (klr == dummy)
                        buck.wrtr.append("<td>&nbsp;</td>\n");
                    else 
                        writeColorTD(klr, buck.wrtr);
                }
                buck.wrtr.append("</tr>\n");
            }
            
            // An empty full-width row separates consecutive blocks and also follows the last one.
            buck.wrtr.append("<tr><td colspan='" + nColumns.getInt() + "'>&nbsp;</td></tr>\n");
        }
    }

    void writeColorTable(Bucket buck) throws IOException {
        ArrayList<KColor> grays = new ArrayList<>();
        ListIterator<PCAColor> itr = colorTable.listIterator();
        while (itr.hasNext()) {
            KColor klr = (KColor) itr.next();
            // This removes grays from colorTable for the rest of this page, so writeColorBlocks and
            // writeAlphaRows see only the non-gray colours; genPage restores the whole list.
            if ((klr.max - klr.min) <= grayMaxDiff.getInt()) {
                grays.add(klr);
                itr.remove();
            }
        }
        // buck.klrs was sorted with the grays in it; sort again without them, so the colour rows
        // hold no grays and each row is the one the button's sort made.
        buck.klrs = sortByButton(buck.button);
        // Grays go first under their own heading. The COLORS heading row is left open for the
        // first </tr> of the color writers to close.
        writeGrayRows(grays, buck.wrtr);
        buck.wrtr.append("<tr><td")
            .append(" style='padding-top:6pt; padding-bottom:0pt; margin-bottom:0pt;'")
            .append(" colspan='" + nColumns.getInt())
            .append("'><b>COLORS</b></td>");
        // The blocks layout ignores buck.klrs and sorts the now gray-free colorTable itself; all
        // other buttons print buck.klrs in order.
        if (buck.button.equals("blocks"))
            writeColorBlocks(buck);
        else writeColorRows(buck);
    }

    void writeAlphaRows(Bucket buck) throws IOException {
        // Reads colorTable as it stands. When the ALPHAROWS marker comes after COLORROWS, that is
        // the gray-free list.
        KColor[] klrs = new KColor[colorTable.size()];
        int inx = 0;
        for (PCAColor klr: colorTable) 
            klrs[inx++] = (KColor) klr;
        // Orders by keyName ignoring case, then by variant, so an empty variant sorts before
        // digits: "Red" comes before "Red 2".
        Arrays.sort(klrs, (o1, o2) -> {
            int primary = o1.keyName.compareToIgnoreCase(o2.keyName);
            if (primary != 0) return primary;
            return o1.variant.compareTo(o2.variant);
        });
        for (KColor klr: klrs) {
            String name = klr.fullName;
            String parens = "";
            Matcher m = NAME_SPLIT.matcher(klr.fullName);
            if (m.matches()) {
                name = m.group(1);
                parens = m.group(2);
            }
            // Each row holds the hex value, a spacer cell and the display name, and carries the
            // link in reflink.
            buck.wrtr.append("    <tr class='alphaRow' reflink='")
                    .append(PrintableEncodings.entify(klr.link))
                    .append("'><td>")
                    .append(klr.hashRGB)
                    .append("</td><td>&nbsp;</td><td>")
                    .append(PrintableEncodings.entify(name))
                    .append(klr.variant.isEmpty() ? "" : " " + klr.variant)
                    .append(" ")
                    .append(PrintableEncodings.entify(parens))
                    .append("</td></tr>\n");
        }
    }


    /****
        The template is copied line by line.  Color rows are inserted
        after a line containing "COLORROWS follow this" and
        alphabetical rows after a line containing "ALPHAROWS follow this".
    ****/

    public InputStream getTplStream() {
        // Reads one character to prove the stream is readable, then opens the locator again,
        // because the probe consumed and closed the first stream. An empty file reads -1 without
        // an exception and still counts as found.
        String tplLoc = templateLocator.getText();
        InputStream tplStream = IOUtils.getInputStream(MakeColorPage.class, tplLoc);
        if (tplStream != null) {
            try (Reader trdr = new InputStreamReader(tplStream)) {
                trdr.read();
                trdr.close();
                existingTemplate = tplLoc; 
                return IOUtils.getInputStream(MakeColorPage.class, tplLoc);
            } catch (IOException e) { 
            }
        }
        // The previous template is reopened without a probe, so a null stream can still be
        // returned from here.
        if (existingTemplate != null) {
            tplLoc = existingTemplate;
            templateLocator.setText(tplLoc);
            showMsg("reverting to " + tplLoc);
            return IOUtils.getInputStream(MakeColorPage.class, tplLoc);
        }
        tplLoc = templateLocatorFallback;
        tplStream = IOUtils.getInputStream(MakeColorPage.class, tplLoc);
        if (tplStream != null) {
            try (BufferedReader brdr = new BufferedReader(new InputStreamReader(tplStream))) {
                brdr.read();
                existingTemplate = tplLoc; 
                templateLocator.setText(tplLoc);
                showMsg("use fallback template " + tplLoc);
                return IOUtils.getInputStream(MakeColorPage.class, tplLoc);
            } catch (IOException iox) { 
                showMsg("no template found at " + tplLoc);
                return null;
            }
        }
        showMsg("no template even at " + tplLoc);
        return null;
    }

    void handleButton(String buttonName) {
        // The list is read and sorted before the template is checked, so a missing template can
        // still leave the list locator or colorTable changed.
        Bucket buck = new Bucket(buttonName, nColumns.getInt(), prepareColorList(buttonName));
        InputStream tplStream = getTplStream();
        if (tplStream == null) return;

        // Output stem "colorrows" with button "byHue" writes ./colorrows-byHue.php in the working
        // directory.
        File outputFile = new File("./" + outputStem.getText() + "-" + buttonName + ".php");
        genPage(buck, outputFile, tplStream);
    }

    public PCAColor[] prepareColorList(String button) {
        // The result is ignored: on failure colorTable keeps whatever it held before, which may be
        // empty.
        readColorList();          // restores colorTable wherever possible
        return sortByButton(button);
    }


    public PCAColor[] sortByButton(String button) {
        // Sorts a copy in place, leaving colorTable's order unchanged. The hue-band sorts also get
        // the column count, and a name matching no case returns the list order.
        PCAColor[] klrs = colorTable.toArray(new PCAColor[0]);
        int nCol = nColumns.getInt();
        switch (button) {
            case "byHue":             PCASortColors.sortByHue(klrs);            break;
            case "byLightness":       PCASortColors.sortByLightness(klrs);      break;
            case "byGrayScale":       PCASortColors.sortByGrayScale(klrs);      break;
            case "byPCA":             PCASortColors.sortByPCA(klrs);            break;
            case "byHueAndPCA":       PCASortColors.sortByHueAndPCA(klrs, nCol);             break;
            case "byHueAndLightness": PCASortColors.sortByHueAndLightness(klrs, nCol);       break;
            case "byHueAndGrayScale": PCASortColors.sortByHueAndGrayScale(klrs, nCol);       break;
            case "byHueAndSaturation": PCASortColors.sortByHueAndSaturation(klrs, nCol);     break;
            case "byHueAndSplitLightness": PCASortColors.sortByHueAndSplitLightness(klrs, nCol);     break;
            case "blocks": PCASortColors.sortByHue(klrs);  break;
        }
        return klrs;
    }


    public void genPage(Bucket buck, File dest, InputStream tplstr) {
        // Keeps the full list, because writeColorTable removes grays from colorTable; the finally
        // block puts it back whether writing succeeds or fails.
        ArrayList<PCAColor> wholeList = new ArrayList<>(colorTable);
        try (BufferedReader brdr = new BufferedReader(new InputStreamReader(tplstr))) {
            // FileWriter creates or truncates the output file. Every template line is rewritten
            // with "\n", and the marker line itself is copied before its rows are appended.
            try (BufferedWriter wrtr = new BufferedWriter(new FileWriter(dest))) {
                String line;
                buck.tplrdr = brdr;
                buck.wrtr = wrtr;
                while((line = brdr.readLine()) != null) {
                    wrtr.append(line).append("\n");
                    if (line.contains("COLORROWS follow this")) {
                        writeColorTable(buck);
                    } else if (line.contains("ALPHAROWS follow this")) {
                        writeAlphaRows(buck);
                    }
                }
            }
        } catch (IOException iox) {
            // The report goes through Message and the method returns without the "created"
            // message; the finally block still restores colorTable.
            Message.fileException("failed while writing color page", iox);
            return;
        } finally {
            colorTable = wholeList;
        }
        showMsg("created " + dest.getName());
    }

    /**
     * A JSpinner over integers that remembers its starting value so getInt can fall back to it.
     */
    static class IntSpinner extends JSpinner {
        int defaultValue;
        IntSpinner(int defVal, int min, int max, int step) {
            super(new SpinnerNumberModel(defVal, min, max, step));
            defaultValue = defVal;
        }
        int getInt() { 
            try {
                // Commits text typed but not yet accepted. Text the editor rejects resets the
                // spinner to the default, not to the previous value.
                commitEdit();
            } catch (ParseException pe) {
                setValue(defaultValue);
            }
            return (Integer) getValue();
        }
    }


    void showMsg(String msg) {
        message.setText(msg);
        // The label is blanked 7000 ms later by a one-shot timer, and the message is also passed
        // to Message.show.
        Timer t = new Timer(7000, ae -> { message.setText("  "); });
        t.setRepeats(false);
        t.start();
        Message.show(msg);
    }


    public void processArgs(String[] args) {
        String listLocator = null;
        String tplLocator = null;
        String outStem = null;
        // The cases fall through: three or more arguments set the stem, template and list, two set
        // template and list, one sets the list, and extra arguments are ignored.
        switch (args.length) {
            default:
                // The output stem is IOUtils.basename of the third argument.
                outStem = IOUtils.basename(args[2], null);
            case 2:  
                tplLocator = args[1];
            case 1: 
                listLocator = args[0];
            case 0:
                break;
        }
        if (listLocator != null)
            colorListLocator.setText(listLocator);
        if (tplLocator != null)
            templateLocator.setText(tplLocator);
        if (outStem != null)
            outputStem.setText(outStem);
    }


    public static JFrame[] openWindows() {
        // Passing null opens the window without processing arguments or generating a page.
        return go(null);
    }

    public static JFrame[] go(String[] args) {
        MakeColorPage demo = new MakeColorPage();
        // Any non-null array, even an empty one, makes one byHueAndLightness page before the
        // window opens.
        if (args != null) { 
            demo.processArgs(args);
            demo.handleButton("byHueAndLightness");
        }
        demo.openWindow("Generate Color Page");
        return new JFrame[] { demo.getFrame() };
    }
    

    public static void main(String[] args) {
        // main always passes a non-null array, so a command-line run generates one page at
        // startup.
        go(args);
    }

}
