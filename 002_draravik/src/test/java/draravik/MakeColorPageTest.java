/*
 * Drives MakeColorPage through its buttons, its command line and its parsing, using a six-row CSV
 * written to a temporary folder. Each test reads the generated page back and splits it into grays,
 * colours and alphabetical rows. Page files are written to and removed from the working directory,
 * not the temporary one. The grays and alphabetical rows are checked against fixed lists, and each
 * button's colour section against that button's own sort.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.*;

import com.obroria.tools.IOUtils;

import draravik.PCASortColors.PCAColor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakeColorPageTest {
    /**
     * The labels of the page buttons, found by their text.
     */
    static final String[] BUTTONS = { "byHue", "byLightness", "byGrayScale", "byPCA", "byHueAndPCA",
        "byHueAndLightness", "byHueAndGrayScale", "byHueAndSaturation", "byHueAndSplitLightness", "blocks" };
    /**
     * A comment line, a header and six rows: two grays and four colours. Green has variant 2 and
     * an absolute link; Pink has an "&" and a space in its link.
     */
    static final String LIST = "! two grays and four colours\nRGB,NAME,VARIANT,LINK\n"
        + "#FF0000,Red,,/wiki/Red\n#000000,Black,,/wiki/Black\n#00FF00,Green (web),2,http://colors.example/g\n"
        + "#FFFFFF,White,,\n#0000FF,Blue,,https://colors.example/b\n#FF8080,Pink & salmon,,/wiki/Light red\n";
    /**
     * A coloured cell captures its hex, and a blank cell matches without a group, which sections
     * records as "pad".
     */
    static final Pattern CELL = Pattern.compile("background-color:(#\\w{6})|<td>&nbsp;</td>");
    /**
     * Captures the hex of each alphabetical row.
     */
    static final Pattern ALPHA = Pattern.compile("class='alphaRow' reflink='[^']*'><td>(#\\w{6})");

    @TempDir Path dir;

    /**
     * Writes the list and returns its path for use as the list locator.
     */
    String list() throws Exception { return Files.writeString(dir.resolve("colors.csv"), LIST).toString(); }

    /** The colours (or "pad" for a blank cell) of each section of a page: GRAYS, COLORS, alphabetical rows. */
    static List<List<String>> sections(String stem, String button) throws Exception {
        String html = Files.readString(Path.of(stem + "-" + button + ".php"));
        // The two markers cut the page into three parts: grays, colours, and alphabetical rows.
        String[] parts = html.split("<b>COLORS</b>|ALPHAROWS follow this");
        assertEquals(3, parts.length, html);
        List<List<String>> val = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Matcher m = (i < 2 ? CELL : ALPHA).matcher(parts[i]);
            List<String> found = new ArrayList<>();
            while (m.find()) found.add(m.group(1) == null ? "pad" : m.group(1));
            val.add(found);
        }
        return val;
    }

    static List<String> hexes(PCAColor[] colors) {
        // Each sorted entry is cast to MakeColorPage.KColor to read its hex.
        return Arrays.stream(colors).map(c -> ((MakeColorPage.KColor) c).hashRGB).collect(Collectors.toList());
    }

    @Test
    void eachButtonWritesItsPageFromTheWholeList() throws Exception {
        // The old page is deleted first, so the check below can show that opening the window
        // writes nothing.
        Files.deleteIfExists(Path.of("colorrows-byHueAndLightness.php"));
        JFrame frame = MakeColorPage.openWindows()[0];
        Gui.await(frame::isShowing);
        assertEquals("Generate Color Page", frame.getTitle());
        assertFalse(Files.exists(Path.of("colorrows-byHueAndLightness.php")), "openWindows writes no page");
        // The frame's content pane is the MakeColorPage itself.
        MakeColorPage page = (MakeColorPage) frame.getContentPane();
        page.colorListLocator.setText(list());
        page.outputStem.setText("d1");
        for (String button : BUTTONS) {
            Files.deleteIfExists(Path.of("d1-" + button + ".php"));
            Gui.onEdt(() -> Gui.find(page, JButton.class, b -> b.getText().equals(button)).doClick());
            List<List<String>> page1 = sections("d1", button);
            // Every page lists black then white as grays.
            assertEquals(List.of("#000000", "#FFFFFF"), page1.get(0), button);
            if (!button.equals("blocks")) {  // the colours alone, in the button's order
                // A copy of the table is installed and the returned table is kept. Grays are then
                // removed from the copy only, and the kept table is restored after the sort is
                // compared.
                ArrayList<PCAColor> whole = page.setColorTable(new ArrayList<>(page.colorTable));
                // A colour whose largest and smallest channels are equal, such as #000000, is a
                // gray.
                page.colorTable.removeIf(c -> c.max == c.min);
                assertEquals(hexes(page.sortByButton(button)), page1.get(1), button);
                page.setColorTable(whole);
            }
            // Alphabetical by key name: blue, greenweb, pinksalmon, red.
            assertEquals(List.of("#0000FF", "#00FF00", "#FF8080", "#FF0000"), page1.get(2), button);
            assertEquals("created d1-" + button + ".php", page.message.getText());
        }
        frame.dispose();
    }

    @Test
    void commandLineWritesTheByHueAndLightnessPageThenOpensTheWindow() throws Exception {
        Files.deleteIfExists(Path.of("d2-byHueAndLightness.php"));
        // The output path's folder and extension are dropped. "any/where/d2.page" produces
        // d2-byHueAndLightness.php in the working directory.
        JFrame frame = MakeColorPage.go(new String[] { list(), "colorPageTemplate.php", "any/where/d2.page" })[0];
        Gui.await(frame::isShowing);
        String html = Files.readString(Path.of("d2-byHueAndLightness.php"));
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        // The variant is put before "(web)" in the displayed name.
        assertTrue(html.contains("cnm='Green 2 (web)' reflink='http://colors.example/g'"), html);
        // The "&" is entified, the empty variant leaves a trailing blank, and the space in the
        // link becomes "+".
        assertTrue(html.contains("cnm='Pink &amp; salmon ' reflink='/wiki/Light+red'"), html);
        frame.dispose();
    }

    @Test
    void blocksPadTheLastBlock() throws Exception {
        MakeColorPage page = new MakeColorPage();
        page.colorListLocator.setText(list());
        page.outputStem.setText("pad");
        page.nColumns.setValue(10);
        page.blockHeight.setValue(2);
        page.handleButton("blocks");
        List<String> cells = sections("pad", "blocks").get(1);
        // 10 columns times 2 rows gives 20 cells: 4 colours and 16 pads.
        assertEquals(20, cells.size());
        assertEquals(16, cells.stream().filter("pad"::equals).count());
        // column-major: the four colours fill the first two columns of both rows
        assertEquals(List.of(0, 1, 10, 11), List.of(0, 1, 10, 11).stream().filter(i -> !cells.get(i).equals("pad"))
                .collect(Collectors.toList()));
    }

    @Test
    void invalidRowsAreReportedAndSkipped() {
        // Rejected rows: five hex digits, a two-digit variant, an ftp link, and too few fields.
        // Only the last row is kept.
        String csv = "RGB,NAME,VARIANT,LINK\n#12345,Short,,\n#654321,Two digits,12,\n#ABCDEF,Ftp,,ftp://x\n#111111,Few\n#abcdef,Fine,7,\n";
        PrintStream before = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        ArrayList<PCAColor> read;
        try { read = new MakeColorPage().parseColorStream(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8))); }
        finally { System.setOut(before); }
        assertEquals(List.of("#abcdef"), hexes(read.toArray(new PCAColor[0])));
        assertEquals(4, out.toString().split("Failed for ", -1).length - 1, out.toString());
        // A null stream gives a null list.
        assertNull(new MakeColorPage().parseColorStream(null));
    }

    static boolean isTemplate(InputStream in) throws Exception {
        return IOUtils.readWholeFile(in).contains("COLORROWS follow this");
    }

    @Test
    void unreadableListOrTemplateFallsBack() throws Exception {
        // HTTP requests in this test go through the local server started by Gui.
        Gui.useWebStub();
        MakeColorPage page = new MakeColorPage();
        String missing = dir.resolve("missing").toString();
        // nothing read yet: the fallback list
        page.colorListLocator.setText(missing);
        // With no good list read yet, an unreadable locator is replaced by colorlistFallback,
        // which holds more than six colours.
        assertTrue(page.readColorList());
        assertEquals(page.colorlistFallback, page.colorListLocator.getText());
        assertTrue(page.colorTable.size() > 6);
        // after a good list: that list again
        page.colorListLocator.setText(list());
        assertTrue(page.readColorList());
        page.colorListLocator.setText(missing);
        // Once a list has been read, an unreadable locator reverts to that list, so the table is
        // back to six colours.
        assertTrue(page.readColorList());
        assertEquals(list(), page.colorListLocator.getText());
        assertEquals(6, page.colorTable.size());

        page.templateLocator.setText(missing);
        // The template locator falls back the same way, first to templateLocatorFallback, later to
        // the last good template.
        assertTrue(isTemplate(page.getTplStream()));
        assertEquals(page.templateLocatorFallback, page.templateLocator.getText());
        String tpl = Files.writeString(dir.resolve("tpl.php"), "<!-- COLORROWS follow this -->\n").toString();
        page.templateLocator.setText(tpl);
        assertTrue(isTemplate(page.getTplStream()));
        page.templateLocator.setText(missing);
        assertTrue(isTemplate(page.getTplStream()));
        assertEquals(tpl, page.templateLocator.getText());
    }
}
