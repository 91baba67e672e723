/*
 * Checks PropertyPack against folders built under a fresh temporary directory for each test.
 * Lookups walk the clusters in the order they were added and, within each cluster, the locale
 * variants from most to least specific, across .properties, .class and .xml files. A save cluster
 * records setProperty changes and deletions. The tests also cover the typed readers for ints,
 * booleans and bracketed arrays, opening plain files, iterating property files and the class's own
 * main self-check. One test times OneShotTimer's restartable delay and its flush. Console output
 * is checked by swapping System.out inside captureOut, whose finally block puts the old stream
 * back.
 */
package com.obroria.tools.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.obroria.tools.IOUtils;
import com.obroria.tools.OneShotTimer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyPackTest {
    /**
     * JUnit creates a new empty folder for each test, so files written by one test are never seen
     * by another.
     */
    @TempDir Path dir;

    /**
     * Parent folders are created first, so callers can write nested paths such as
     * local/app.properties without any mkdirs.
     */
    static Path write(Path p, String text) throws IOException {
        Files.createDirectories(p.getParent());
        return Files.writeString(p, text);
    }

    /**
     * Builds a one-entry document in the form Properties.loadFromXML reads. Key and value are
     * pasted in unescaped, so callers pass text without markup characters.
     */
    static String xml(String key, String value) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
            + "<properties><entry key=\"" + key + "\">" + value + "</entry></properties>\n";
    }

    /** A pack "app" in en-US over dir/local (en_US .properties, en .class, root .properties) and dir/web/app_en.xml. */
    PropertyPack localAndWebPack(boolean webByFolder) throws IOException {
        // The value " 0x1F " keeps its blanks on purpose: getInt must trim it and read it as hex,
        // 1*16 + 15 = 31.
        write(dir.resolve("local/app_en_US.properties"), "greeting=howdy\nn= 0x1F \n");
        // The Java literal becomes the file text [a, b\\,c ]. Properties loading turns \\ into \,
        // and parseAsArray then yields "a" and "b,c" with the trailing blank trimmed.
        write(dir.resolve("local/app.properties"), "greeting=hello\nbundle.only=root\nroot.only=yes\nlist=[a, b\\\\,c ]\n");
        // The compiled SampleBundle class is copied in as the en variant, so greeting, bundle.only
        // and class.only come from a class file rather than text.
        try (InputStream cls = SampleBundle.class.getResourceAsStream("SampleBundle.class")) {
            Files.copy(cls, dir.resolve("local/app_en.class"));
        }
        // The web folder has only an en variant, in XML, and the key web.only is found nowhere
        // else.
        write(dir.resolve("web/app_en.xml"), xml("web.only", "from xml"));
        write(dir.resolve("web/notes.txt"), "web notes");
        PropertyPack pp = new PropertyPack("app", PropertyPackTest.class);
        // With en-US, the variants searched are app_en_US, then app_en, then app, which is the
        // order the later asserts rely on.
        pp.setLocale("en-US");
        // The local cluster is added before the web one, so it answers first for any key both
        // hold.
        pp.addCluster(pp.new DirCluster(dir.resolve("local").toFile()));
        // Both forms, a folder URL with "/app" or the URL of web/app.xml, name the same source.
        // The first test adds the second form after the first and expects it to be dropped.
        if (webByFolder) pp.addCluster(pp.new URLCluster(dir.resolve("web").toUri().toURL(), "/app"));
        else pp.addCluster(pp.new URLCluster(dir.resolve("web/app.xml").toUri().toURL()));
        return pp;
    }

    @Test
    void readsTypedValuesThroughClustersInOrder() throws IOException {
        PropertyPack pp = localAndWebPack(true);
        // This names the same folder and base as the URLCluster already added, so it is expected
        // to be dropped as a duplicate.
        pp.addCluster(pp.new URLCluster(dir.resolve("web/app.xml").toUri().toURL()));  // the same folder again
        // Searches the jar or class folder that PropertyPack was loaded from, under the dotted
        // base name, and is expected to supply About.text.
        pp.addCluster(pp.new JarCluster(PropertyPack.class, "com.obroria.tools.Pictools"));
        pp.addCluster(pp.new SystemCluster());
        pp.addCluster(pp.new SystemCluster());  // the same source twice is kept once
        // A DirCluster over something that is not a directory is expected to be discarded.
        pp.addCluster(pp.new DirCluster(new File("app.properties")));  // no directory: not kept
        List<String> kinds = new ArrayList<>();
        pp.iterateClusters().forEachRemaining(c -> kinds.add(c.getClass().getSimpleName()));
        // Only four clusters remain, in insertion order, once both duplicates and the
        // non-directory are gone.
        assertEquals(List.of("DirCluster", "URLCluster", "JarCluster", "SystemCluster"), kinds);

        // the most specific variant wins, then the next, across extensions
        assertEquals("howdy", pp.getString("greeting"));
        // greeting is in all three local variants, and the en_US file wins.
        assertEquals("app_en_US.properties", pp.getNode("greeting").fileName);
        // bundle.only is in both the en class and the root file. The class variant is more
        // specific, so "compiled" beats "root".
        assertEquals("compiled", pp.getString("bundle.only"));
        // getMostRecentSource is the node that answered the last lookup, here the class bundle.
        assertInstanceOf(PropertyPack.ClassPropNode.class, pp.getMostRecentSource());
        // The root file holds "yes", which getBoolean reads as true.
        assertTrue(pp.getBoolean("root.only"));
        // a later cluster answers what the earlier ones lack
        assertEquals("from xml", pp.getString("web.only"));
        // The answer comes from the second cluster, because no local variant has web.only.
        assertInstanceOf(PropertyPack.URLCluster.class, pp.getNode("web.only").getCluster());
        assertEquals("this is from Pictools_en_US.properties", pp.getString("About.text"));
        // The SystemCluster answers from the JVM's system properties.
        assertEquals(System.getProperty("java.version"), pp.getString("java.version"));
        assertEquals(31, pp.getInt("n"));
        assertEquals(List.of("a", "b,c"), pp.getArray("list"));
        assertNull(pp.getString("nowhere"));
        assertNull(pp.getNode("nowhere"));
        // A missing key makes getInt return -999.
        assertEquals(-999, pp.getInt("nowhere"));
    }

    @Test
    void savesSettingsAndDeletesThemAgain() throws IOException {
        write(dir.resolve("base/app.properties"), "color=red\n");
        // The save cluster is given this exact file. Its "_" is expected to be taken literally,
        // not as a locale suffix.
        File save = dir.resolve("save/my_settings.xml").toFile();  // the exact file, "_" and all
        save.getParentFile().mkdirs();
        PropertyPack pp = new PropertyPack("app", PropertyPackTest.class);
        // The save cluster comes before the base cluster, so saved values hide the base values.
        pp.addCluster(pp.new SaveCluster(save));
        pp.addCluster(pp.new DirCluster(dir.resolve("base").toFile()));
        // This is true because the save file's folder exists.
        assertTrue(pp.verifySaveNode());

        // setProperty returns the value visible before the change: "red" from the base, and null
        // for size, which exists nowhere.
        assertEquals("red", pp.setProperty("color", "blue"));
        assertNull(pp.setProperty("size", "9"));
        // Reading the save file right after this lookup proves the lookup wrote the pending
        // changes.
        assertEquals("blue", pp.getString("color"));  // a lookup writes pending changes first
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(save.toPath())) { saved.loadFromXML(in); }
        assertEquals("blue", saved.getProperty("color"));
        assertEquals("9", saved.getProperty("size"));

        // a null value deletes the saved key, and the lower source shows through again
        assertEquals("blue", pp.setProperty("color", null));
        assertEquals("red", pp.getString("color"));
        assertEquals("DirCluster", pp.getNode("color").getCluster().getClass().getSimpleName());
        // The deletion is written out now, so the fresh pack below reads a file without color.
        pp.flushSave();

        // a new pack reads the save file back
        PropertyPack again = new PropertyPack("app", PropertyPackTest.class);
        again.addCluster(again.new SaveCluster(save));
        again.addCluster(again.new DirCluster(dir.resolve("base").toFile()));
        // A new pack sees the saved size but the base color, so the deletion did reach the file.
        assertEquals("9", again.getString("size"));
        assertEquals("red", again.getString("color"));
    }

    @Test
    void withoutUsableSaveFileSetPropertyWarnsOnceAndChangesNothing() throws IOException {
        write(dir.resolve("base/app.properties"), "color=red\n");
        PropertyPack pp = new PropertyPack("app", PropertyPackTest.class);
        // The save file lies in a folder that does not exist, so verifySaveNode is false.
        pp.addCluster(pp.new SaveCluster(dir.resolve("missing/settings.properties").toFile()));
        pp.addCluster(pp.new DirCluster(dir.resolve("base").toFile()));
        assertFalse(pp.verifySaveNode());
        String out = captureOut(() -> {
            // Both calls return null and store nothing, although the base holds "red".
            assertNull(pp.setProperty("color", "blue"));
            assertNull(pp.setProperty("color", "green"));
        });
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of warnings: one for two calls.
        assertEquals(1, out.split("not being saved", -1).length - 1);
        assertEquals("red", pp.getString("color"));
    }

    @Test
    void delayedStoreRunsOnceAfterTheLatestEnqueue() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        // Timeline: enqueue at about 0 ms, enqueue again at 200 ms moves the due time to about 500
        // ms, the check at 400 ms sees no run, and the check at 800 ms sees one.
        OneShotTimer timer = OneShotTimer.create(300, runs::incrementAndGet);
        // flush with nothing pending must not run the task.
        timer.flush();
        assertEquals(0, runs.get());  // nothing pending
        timer.enqueue();
        Thread.sleep(200);
        timer.enqueue();  // restarts the delay
        Thread.sleep(200);
        assertEquals(0, runs.get());
        Thread.sleep(400);
        assertEquals(1, runs.get());
        timer.enqueue();
        // flush runs the pending task at once, and the later sleep shows the waiting thread does
        // not run it a second time.
        timer.flush();
        assertEquals(2, runs.get());
        Thread.sleep(500);
        assertEquals(2, runs.get());
    }

    @Test
    void opensFilesAndVisitsKeysThroughClusters() throws IOException {
        // Here the web cluster is built from the URL of web/app.xml.
        PropertyPack pp = localAndWebPack(false);
        write(dir.resolve("local/notes.txt"), "local notes");
        // openFile tries the clusters in order, so the local copy wins while it exists.
        assertEquals("local notes", IOUtils.readWholeFile(pp.openFile("notes.txt")));
        Files.delete(dir.resolve("local/notes.txt"));
        assertEquals("web notes", IOUtils.readWholeFile(pp.openFile("notes.txt")));  // resolved in the web folder
        // A name found in no cluster gives null, not an exception.
        assertNull(pp.openFile("none.txt"));

        List<String> found = new ArrayList<>();
        // The cast is needed to reach getFullName, which the plain iterator type lacks.
        PropertyPack.OpenFile_Iterator files = (PropertyPack.OpenFile_Iterator) pp.openPropertyFiles("app");
        while (files.hasNext()) {
            // readWholeFile reads each stream to the end and closes it.
            IOUtils.readWholeFile(files.next());
            // Keeps only the last folder name before " : ". For example ".../local/ :
            // app.properties" becomes "local : app.properties".
            found.add(files.getFullName().replaceAll(".*/(\\w+)/ : ", "$1 : "));
        }
        // The local variants come from most to least specific, then the web folder's only variant.
        assertEquals(List.of("local : app_en_US.properties", "local : app_en.class", "local : app.properties",
                "web : app_en.xml"), found);

        TreeSet<String> keys = new TreeSet<>();
        // Each key is collected into a set, so a key held by several files, such as greeting,
        // counts once.
        pp.forEach(keys::add);
        assertEquals(new TreeSet<>(Arrays.asList("greeting", "n", "bundle.only", "class.only", "root.only", "list", "web.only")), keys);

        // This lookup makes the XML node the most recent source, which dumpInfo then marks.
        pp.getString("web.only");
        String info = captureOut(pp::dumpInfo);
        assertTrue(info.contains("ClassPropNode : app_en.class"), info);
        assertTrue(info.contains("PropertyPropNode : app_en.xml  (mostRecentSource)"), info);
    }

    @Test
    void arraysParseAndUnparseWithEscapes() {
        // Items are trimmed, an escaped comma stays inside its item, and the trailing comma adds
        // an empty last item.
        assertEquals(List.of("a b", "c,d", ""), PropertyPack.parseAsArray("  [ a b , c\\,d ,]"));
        // Without brackets, the whole trimmed text is one item, commas included. \\ becomes \, and
        // \c becomes c.
        assertEquals(List.of("a\\bc, d"), PropertyPack.parseAsArray(" a\\\\b\\c, d "));
        assertEquals(List.of(), PropertyPack.parseAsArray("  "));
        assertNull(PropertyPack.parseAsArray(null));
        // Each string needs escaping: a leading blank, a "]", a backslash, a comma, and an empty
        // last item.
        ArrayList<String> odd = new ArrayList<>(List.of(" lead", "x]y", "back\\slash", "a,b", ""));
        String text = PropertyPack.unparseStringArray(odd);
        assertEquals("[\\ lead,x\\]y,back\\\\slash,a\\,b,]", text);
        // Unparsing and then parsing must give back exactly the list that went in.
        assertEquals(odd, PropertyPack.parseAsArray(text));
        assertEquals("[]", PropertyPack.unparseStringArray(new String[0]));
    }

    @Test
    void intsAndBooleansReadOrFallBack() {
        assertEquals(-12, PropertyPack.toInt(" -12 ", 5));
        assertEquals(255, PropertyPack.toInt("0xff", 5));
        assertEquals(-16, PropertyPack.toInt("-0X10", 5));
        // Each falls back to 5: null, empty, trailing junk, a blank after the sign, "0x" with no
        // digits, and a value beyond int range.
        for (String bad : new String[] { null, "", "12a", "- 3", "0x", "99999999999" })
            assertEquals(5, PropertyPack.toInt(bad, 5), bad);
        assertTrue(PropertyPack.toBoolean(" OK ", false));
        assertFalse(PropertyPack.toBoolean("nil", true));
        // An unrecognised word yields the boolean default.
        assertTrue(PropertyPack.toBoolean("maybe", true));
        // With a String default, an absent value is read from the default text, and "yes" gives
        // true.
        assertTrue(PropertyPack.toBoolean(null, "yes"));
        assertTrue(PropertyPack.toBoolean("maybe", "on"));
        // When the default text is unrecognised too, the result is false.
        assertFalse(PropertyPack.toBoolean("maybe", "maybe"));
        assertFalse(PropertyPack.toBoolean("Off", "yes"));
    }

    @Test
    void selfCheckReportsClustersAndSucceeds() throws IOException {
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide, so main runs under a fixed US locale and the finally
        // block restores the previous one.
        Locale.setDefault(Locale.US);
        try {
            String out = captureOut(() -> {
                try { PropertyPack.main(new String[0]); }
                catch (IOException ex) { throw new AssertionError(ex); }
            });
            // Counts lines indented four blanks that name a cluster, and lines indented eight
            // blanks that name a node.
            assertEquals(3, out.split("\n    \\w+Cluster: ", -1).length - 1, out);
            assertEquals(4, out.split("\n        \\w+Node : ", -1).length - 1, out);
            assertTrue(out.contains("Five asserts succeeded"), out);
        } finally {
            Locale.setDefault(before);
        }
    }

    static String captureOut(Runnable r) {
        PrintStream before = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once. The finally block restores the
        // real stream even if r throws.
        System.setOut(new PrintStream(buf, true));
        try { r.run(); }
        finally { System.setOut(before); }
        return buf.toString();
    }
}
