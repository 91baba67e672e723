package com.obroria.tools.ui;

import com.obroria.tools.IOUtils;
import com.obroria.tools.Message;
import com.obroria.tools.OneShotTimer;
import com.obroria.tools.debug.ElapsedTime;
import com.obroria.tools.encoding.EncodingManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Java lacks a good mechanism for loading localized properties.
 * The PropertyPack class is intended to provide one stop shopping
 * for property resources.
 * Properties are gathered from an ordered list of Clusters (directories, jars, URLs,
 * a save file, the system properties); each Cluster holds one PropNode per matching
 * locale variant, read from a .properties, .xml or .class file.
 * For a single key, the first Cluster/PropNode with a value wins.
 */
public class PropertyPack {
static final String SYSPROPS_NAME = "System.properties";
/** all of the extensions not beginning with "_" that I support */
static final String[] EXTENSIONS = { ".properties", ".xml", ".class"};
/** file extension for the node that holds changes for saved properties */
static final String SAVENODE_FILENAME_APPENDAGE = ".savenode";
/** The number of seconds to wait before saving properties.  We want to avoid repeated I/O when multple chages occurr.
 */
static final int WAIT_FOR_MORE_CHANGES = 15;

private String packStem;
private Class appClass;
/** the base part of the property file names, before _lang_COUNTRY */
public final String getStemName() { return packStem; }
/** the @Class argument used in the construction */
public final Class getAppClass() { return appClass; }

// accelerator for most frequent operations:
protected static class CacheEntry {
    public PropNode node;
    public String value;
    private CacheEntry(PropNode nd, String val) { node = nd; value = val; }
    }
/** A cache of recently retrieved values and note of the source */
protected HashMap<String,CacheEntry> entrys = new HashMap<>();

protected Locale theLocale;
/** requested locale */
public Locale getTheLocale() { return theLocale; }
protected String[] variants = null;  // order of preference.  match java packaging "_" as separator
protected ArrayList<Cluster> clusters = new ArrayList<>();
/** a simple listiterator over the clusters */
public Iterator<Cluster> iterateClusters() { return clusters.listIterator(); }

PropNode mostRecentSource = null;
SaveNode saveNode = null;  // destination for property settings
// (some of the property managers will not support saving properties)

boolean warnedAboutNoSave = false; // only when saving is requested
protected OneShotTimer storeProps = null;

    /** the current PropNode - source of most recent property fetch */
    public PropNode getMostRecentSource() { return mostRecentSource; }
    /** the current SaveNode - location where property settings will be saved
   @return null if this PropertyPack does not support saving properties */
    public SaveNode getSaveNode() { return saveNode; }


/* - - - - - - -  Constructors  - - - - - - - - - - - - - - - - - - - - - - - - - - - -  */

public PropertyPack(Class<?> app) { this(app.getSimpleName(), app); }
public PropertyPack(String name, Class<?> app) {
    // A leading "/" is dropped so the stem is always relative.
    packStem = name.startsWith("/") ? name.substring(1) : name;
    appClass = app;
    }

    /** Add a source to the the search path for properties.  Default locale is forced, if not already set.
   @param clu A cluster is a location from which properties can be loaded - a jar, a directory, a single file..
   * The default Locale is forced.
   */
    public void addCluster(Cluster clu)
        {
        // Clusters that failed validation in their constructor are silently ignored.
        if (!clu.valid) return;
        // Duplicates are found through equals, meaning the same subclass with the same URL.
        if (clusters.contains(clu)) return;
        // addPropNodes loops over variants, so a locale must be set before the first cluster is
        // added or that loop would fail on a null array.
        if (variants == null) setLocale("default");
        // A cluster with no matching files is not kept, so openFile and getProperty never see it.
        if (clu.addPropNodes() > 0) clusters.add(clu);
        }

/** Indicates if there is a Pack member to which modified properties will be saved
@return true if setting a property will work */
public boolean isMutable() { return saveNode != null; }

/** Iterates through each Cluster in order
 * until one is found that can open the named file,
 * returning the InputStream if it is found,
 * or null if none exists anywhere in clusters.
 */
public InputStream openFile(String relativeName) {
    // The first cluster that opens the name wins. An IOException from one cluster moves on to the
    // next. The caller owns and closes the returned stream.
    for (Cluster clu : clusters) {
        try {
            InputStream instr = clu.openFile(relativeName);
            if (instr == null) continue;
            return instr;  // we found one!
            }
       catch (IOException ex) { continue; }
       }
    return null;
    }

/** Iterates through each Cluster in order, and the locale variants and extensions,
 * to look for any more files matching the requested relative path name.
 */
public Iterator<InputStream> openPropertyFiles(String name) {
    return new OpenFile_Iterator(name);
    }

/** Call a Consumer once for each key in the PropertyPack.
Keys are visited in the order of clusters, presenting the PropNodes in each in their internal order.
Values are not involved in iteration; use getProperty() for that.
* @param sink called once per key found in this PropertyPack.
*/
public void forEach(Consumer<String> sink) {
    if (clusters == null) return; // is this even possible?
    clusters.forEach(clus -> clus.forEach(k -> sink.accept(k)));
    }

    /**  Set which one of multiple translations used by this PropertyPack
    * @param name A String designator for a Locale using the syntax described at {@link #name2Locale}
    */
public void setLocale(String name) { setLocale(name2Locale(name)); }
/**  Set which one of multiple translations used by this PropertyPack
    * @param loc  The Locale whose candidate variants will be searched
    */
public void setLocale(Locale loc) {
    if (theLocale != null) {
        // Only a change of locale rebuilds variants. Clusters already added keep the PropNodes
        // found for the earlier variants, because addPropNodes runs only once per cluster.
        if (theLocale.equals(loc)) return;
        }
    theLocale = loc;
    ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
    // Candidates run from most to least specific. For en_US they are en_US, en and the root
    // locale, giving variants "_en_US", "_en" and "".
    List<Locale> candidates = control.getCandidateLocales("base", theLocale);
    variants = new String[candidates.size()];
    int i = 0;
    for (Locale cand : candidates) {
        String cs = cand.toString(); // toString() gives lang_COUNTRY form - different from Locale.toLanguageTag()
        if (!cs.isEmpty()) cs = "_" + cs;   // because "" means the BaseBundle properties
        variants[i++] = cs;
        }
    }

    /**  Convert text to the Locale it describes
    * @param localeName null or empty returns the current default Locale<br>
    * "default" returns the current default Locale<br>
    * otherwise a language tag (e.g. "en-US") as accepted by Locale.forLanguageTag()
    */
public static Locale name2Locale(String localeName) {
    if (localeName == null || localeName.isEmpty() || localeName.equals("default")) return Locale.getDefault();
    return Locale.forLanguageTag(localeName);
    }

/** Base class for sources of properties - a jar/zip (Class), a directory, a file
 */
public abstract class Cluster {
    URL theURL;
    boolean valid = false;
    /** The greatest common relative pathname shared by all of the PropNodes of this Cluster.
    */
    String memberStem;  // intended to be the part of the name not dependent on Locale, or ".extension"
    protected ArrayList<PropNode> propNodeList = null;
    /** Iterate over each key appearing in any PropNode
    * @param sink a function to which each key will be passed once
    */
    public void forEach(Consumer<String> sink) {
        if (propNodeList == null) return;
        propNodeList.forEach(node -> node.forEach(k -> sink.accept(k)));
        }

    /** The number of propertynodes found in this cluster */
    public int countPropNodes() {
        if (propNodeList == null) return 0;
        return propNodeList.size();
        }
    /** Constructor does no verification and records nothing; subclasses fill in the fields. */
    protected Cluster() { }
    /** Cluster constructor
    * @param stem the file name stem shared by the property files of this cluster.
    * The setLocale() variants and the known extensions are appended to it.
    */
    public Cluster(String stem) { memberStem = stem; }
    /** The URL source of all prop files  */
    public URL getURL() { return theURL; }
    /** subclass - do the lookup and open an InputStream for the given relative file name */
    public abstract InputStream openFile(String relName) throws IOException;
    /** Find every appropriately named file that is in the cluster stem, running through the known extensions in order */
    public int addPropNodes() {
        if (propNodeList != null) return propNodeList.size();
        propNodeList = new ArrayList<>();
        for (String cand : variants) {  // language+Region candidates
            for (String ext : EXTENSIONS) {  // different formats in this cluster
                PropNode pn = createPropNode(memberStem + cand + ext);
                if (pn != null) {
                    propNodeList.add(pn);
                    // Only the first extension that loads is kept for each variant, so .properties
                    // beats .xml, which beats .class. The nodes stay in variant order, so the most
                    // specific locale is searched first.
                    break; // finished with this variant
                    }
                }
            }
        return propNodeList.size();
        }
    /** Called by addPropNodes() to find the actual PropertyNode file,
     * which provides the actual subclass obejct of {@link PropertyPack#PropNode},
     * {@link ClassPropNode}, {@link PropertyPropNode}, or {@link SaveNode}
     */
    PropNode createPropNode(String relName) {
        PropNode val = null;
        try (InputStream instr = openFile(relName);
             BufferedInputStream bufin = new BufferedInputStream(instr);)
            {
            // JarCluster, URLCluster and SystemCluster return null for a missing file. DirCluster
            // throws instead, and that is caught below.
            if (instr == null) return null;
            switch (IOUtils.extension(relName)) {
            case "savenode":
                // The SaveNode keeps the save file's own name, without the ".savenode" appendage.
                val = new SaveNode(this, relName.replace(SAVENODE_FILENAME_APPENDAGE, ""));
                break;
            case "properties":
            case "xml":  val = new PropertyPropNode(this, relName); break;
            case "class": val = new ClassPropNode(this, relName, PropertyPack.this.appClass); break;
            default:
                assert false;
                return null;
            }

            // A node whose load fails is dropped, and the loop in addPropNodes tries the next
            // extension.
            if (val.loadPropertiesFromInputStream(bufin)) return val; // success
            }
        catch (IOException | IllegalAccessException | InstantiationException | NullPointerException ex) { return null; } // probably missing file
        return null;
        }

    public String getLocalString(String key) {
        if (propNodeList == null) return null;
        for (PropNode pn : propNodeList) {
            String val = pn.getLocalString(key);
            if (val != null) return val;
            }
        return null;
        }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the subclass and the URL. The stem is not compared.
        if (o.getClass() != getClass()) return false;
        return theURL.equals(((Cluster)o).theURL);
        }
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 23 * hash + Objects.hashCode(this.theURL);
        return hash;
        }
    @Override
    public abstract String toString();
    }

/** Cluster subclass - exclusively represents a file system directory */
public class DirCluster extends Cluster {
    File dir;
    public DirCluster(String dirName) { this(new File(dirName)); }
    public DirCluster(File f) {
        // A directory uses the pack stem. A file uses its parent directory and its own basename,
        // so "test/sampleXMLfile.xml" searches test/ for "sampleXMLfile" variants.
        this(f.isDirectory() ? f : f.getParentFile(),
             f.isDirectory() ? packStem : IOUtils.basename(f,null));
        }
    /**
     * @param stem relative file name under which the _lang_COUNTRY appendage is put.
     * Its extension and anything from the first "_" on are dropped.
    * @param d A directory to be searched for the stem-based file names.
    */
    public DirCluster(File d, String stem) {
        // For example, "Pictools_en_US.properties" becomes "Pictools", so the variants can be
        // appended again.
        super(IOUtils.basename(stem,null).split("_",2)[0]);  // chop off the .extension and everything after "_"
        // Only an absolute, readable directory is valid. The URL is still built, when there is a
        // directory, so equals and toString work.
        if (d == null || (!d.isAbsolute()) || (!d.canRead()))  Message.beep("invalid directory " + d);
        else valid = true;
        dir = d;
        if (dir != null) try { theURL = dir.getCanonicalFile().toURI().toURL(); }
        catch (IOException ex) { System.out.println("No URL for " + dir.getAbsolutePath()); }
        }
    @Override
    public InputStream openFile(String relName) throws IOException {
        return new FileInputStream(new File(dir, relName));
        }
    @Override
    public String toString() { return "DirCluster: " + dir + " : " + memberStem; }
    } // end DirCluster

public class SaveCluster extends DirCluster {
    String extension;
    boolean modified = false;
    /** Constructor argument is the exact file<br>
    * The stem is implied {basename(file) minus extensions(file)},
    * as is the extenson - replacing file's
    * @param sink the exact File to be used for all future property save operations
    */
    public SaveCluster(File sink) {
        super(sink);
        // The save file is exact and has no locale variants, so the stem is its whole basename,
        // "_" included: for PropPackTemp.properties "PropPackTemp", and the extension ".properties".
        memberStem = IOUtils.basename(sink, null);
        extension = '.' + IOUtils.extension(sink);
        if (!extension.equals(".xml") && !extension.equals(".properties")) {
            System.out.println("SaveCluster extension must be .xml or .properties; but destination is " + sink);
            System.out.println("    Property changes will not be saved.");
            }
        }
    protected void createSaveNode() {
        if (saveNode != null) return;
        // see if we have a recorded preference.  The only thing here will be a SaveNode
        saveNode = (SaveNode)createPropNode(memberStem + extension + SAVENODE_FILENAME_APPENDAGE);
        // With no existing file, an empty SaveNode still accepts settings, and the first store
        // creates the file.
        if (saveNode == null) saveNode = new SaveNode(this, memberStem);
        createSaveTimer();
        }
    @Override
    public int addPropNodes() {
        // A SaveCluster always holds exactly one node, the SaveNode, whatever the locale.
        if (propNodeList != null) return 1;
        propNodeList = new ArrayList<>();
        createSaveNode();
        propNodeList.add(saveNode);
        return 1;
        }
    @Override
    public InputStream openFile(String relName) throws IOException {
        if (relName.endsWith(SAVENODE_FILENAME_APPENDAGE)) relName = relName.substring(0, relName.length() - SAVENODE_FILENAME_APPENDAGE.length());
        return new FileInputStream(new File(dir, relName));
        }
    @Override
    public String toString() { return "SaveCluster: " + dir + " : " + memberStem + extension; }
    } //  end class SaveCluster

/** Return true if there is a sink and it *can* be written as constructed.  Guarantee nothing about the future.
@return true if it *is* a SaveCluster and writing to it makes sense at present.
   * @see #isMutable() */
public boolean verifySaveNode() {
    // Saving requires the node to belong to a SaveCluster. On failure saveNode is cleared, which
    // makes the pack immutable and turns later setProperty calls into warnings.
    if (saveNode == null || ! (saveNode.parent instanceof SaveCluster)) {
        Message.beep("No property save file has been specified.");
        return false;
        }
    SaveCluster clus = (SaveCluster)saveNode.parent;
    File dest = saveNode.getSaveFile();
    String error = null;

    // A missing save file needs a writable directory. An existing one must itself be writable.
    if (!dest.exists() && !clus.dir.canWrite()) error = "cannot be created";
    else if (dest.exists() && !dest.canWrite()) error = "is not writable";

    if (error != null) {
        System.out.println("Property save file (" + dest.getPath() + ") " + error);
        saveNode = null;
        }
    else System.out.println("Saving properties to " + dest.getPath());
    return( error == null);
    }

/** Save now iff any properties new/deleted/changed.
   * Use this when the app wants to be certain that all pending changes have been written. */
public void flushSave() { if (storeProps != null) storeProps.flush(); }

// -----  Java jars now - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

public class JarCluster extends Cluster {
    ClassLoader cldr;
    public JarCluster(Class<?> cl) { this(IOUtils.getJarURL(cl), cl.getName(), cl.getClassLoader()); }
    public JarCluster(Class<?> cl, String stem) { this(IOUtils.getJarURL(cl), stem, cl.getClassLoader()); }
    public JarCluster(URL url, String stem, java.lang.ClassLoader load) {
        super(stem);
        theURL = url;
        cldr = load;  // used for opening files
        // Group 2 is the dotted or slashed prefix and group 5 is the last name component.
        Pattern stemPat = Pattern.compile("(\\.|/)?" + "((\\w+(.|/))+?)" + "(\\w+)" + "(_(\\w+))?" + "(\\.properties|\\.xml|\\.class)?+");
        Matcher m = stemPat.matcher(stem);
        if (!m.matches()) { valid = false; return; }
        // Resource paths use "/", so "com.obroria.tools.Pictools" becomes
        // "com/obroria/tools/Pictools".
        memberStem = m.group(2).replace(".", "/") + (m.group(5).isEmpty() ? packStem : m.group(5));
        valid = true;
        }
    @Override
    public InputStream openFile(String relName) { return cldr.getResourceAsStream(relName); }
    @Override
    public String toString() { return "JarCluster: " + theURL.toExternalForm() + " : " + memberStem; }
    } // end JarCluster


/** cluster located on a web server.  Starts with a URL whose last path component is the stem */
public class URLCluster extends Cluster {
    Pattern urlPat = Pattern.compile("(.*)/" + "([^/#]*?)" + "(\\.[^/.#]*)?" + "(#.*)?");    // uh-oh... annoying issue of what is a file in a URL
    /** run on the URL text, to find the parts not-yet-broken-out
    * @param u A complete URL; its directory part becomes the base for later openFile() requests
    * and its last component becomes the stem
    */
    public URLCluster(URL u) {
        String ustr = u.toExternalForm();
        Matcher m = urlPat.matcher(ustr);
        if (!m.matches()) { theURL = null; return;  }
        try { theURL = new URL(m.group(1) + "/"); // everything up to the last "/"
                valid = true; }
        catch (MalformedURLException ex) { theURL = null; }
        memberStem = m.group(2);
        }
    /** Constructor for a web source.  Constructor argument is the base URL
      * @param location A path name to which an addtional component will be added.  The final /
      * is appended if missing.
      * @param stem The same general function here, as in all of the Cluster subclasses.
       * One additional behavior:  if stem begins with "/" that is considered an implied ".", not the host root.
      */
    public URLCluster(URL location, String stem) {
        String urlText = location.toExternalForm();
        if (!urlText.endsWith("/")) urlText = urlText + "/";
        try { theURL = new URL(urlText);
                valid = true; }
        catch (MalformedURLException ex) { theURL = null; }
        if (stem.startsWith("/")) stem = stem.substring(1);
        memberStem = stem;
        }
    @Override
    public InputStream openFile(String relName) {
        try {
            // relName is resolved against theURL. A failure is reported and null is returned.
            URL kid = new URL(theURL, relName);
            return kid.openStream();
            }
        catch (IOException ex) { Message.exception("opening URL", ex); }
        return null;
        }
    @Override
    public String toString() { return "URLCluster: " + theURL.toExternalForm() + " : " + memberStem; }
    }  // end URLCluster


/** The system[s] to which this VM is deployed.
 * Presents the Java system properties as a Cluster.
 *  */
public class SystemCluster extends Cluster {
    public SystemCluster() {
        super(SYSPROPS_NAME);
        // The file: URL exists only to give this cluster a non-null URL for equals and hashCode.
        try { theURL = new URL("file:" + SYSPROPS_NAME); } // we do not insist on having a normal url for system.properties
        catch (MalformedURLException ex) { assert (false); }
        valid = true;
        }
    @Override
    public int addPropNodes() {
        // System properties form a single node that ignores locale variants and extensions.
        if (propNodeList != null) return 1;
        propNodeList = new ArrayList<>();
        propNodeList.add(new SystemPropNode());
        return 1;
        }
    /** will never succeed
    * @param name There are no files.  See SystemPropNode.getLocalString() */
    @Override
    public InputStream openFile(String name) throws IOException {
        return null; }
    @Override
    public String toString() { return "SystemCluster"; }
    }  // end class SystemCluster


/** Iterator returned by {@link #openPropertyFiles}.
  * For example:
  * {@code  Iterator<InputStream> itr = pp.openPropertyFiles("alternateConfig");}
  * {@code  while (itr.hasNext()) {  InputStream ins = itr.next();  ... }}
  */
public class OpenFile_Iterator implements Iterator<InputStream> {
    String stem;
    int nextToTry = 0;
    int nextVar = 0;
    int nextExt = 0;
    String name;
    InputStream pendingStream = null;
    String fullName;
    /** For debugging. */
    String getFullName() { return this.fullName; }
    public OpenFile_Iterator() { stem = packStem; }
    public OpenFile_Iterator(String name) { stem = name; }
    @Override
    public boolean hasNext() {
        while (nextToTry < clusters.size()) {
            while (nextVar < variants.length) {
                while (nextExt < EXTENSIONS.length) {
                    name = stem + variants[nextVar] + EXTENSIONS[nextExt];
                    try {
                        Cluster clu= clusters.get(nextToTry);
                        fullName = clu.getURL() + " : " + name;
                        // Each hasNext call replaces pendingStream, so next() returns only the
                        // stream found by the latest hasNext.
                        pendingStream = clu.openFile(name);
                        if (pendingStream != null) {
                            // The position moves past this file before returning, so the next
                            // hasNext resumes with the following extension. Unlike addPropNodes,
                            // every extension of every variant is tried.
                            nextExt++;
                            return true;
                            }
                        }
                   catch (IOException ex) { };
                    nextExt++;
                    }
                nextExt = 0;
                nextVar++;
                }
            nextVar = 0;
            nextToTry++;
            }
        return false;
        }
    @Override
    public InputStream next() {
        // next() does not search by itself. Without a preceding true hasNext it returns null.
        InputStream val = pendingStream;
        pendingStream = null;
        return val;
        }
    }  // end OpenFile_Iterator



/**  PropertyNode
 * One source of properties within a Cluster - a single file, or the system properties
 */
public abstract class PropNode  {
    Cluster parent;
    String fileName; // relative path or URL.
    protected Properties props = null;  // instantiated lazily by getProps()
    protected PropNode(Cluster home, String fnm) { parent = home; fileName = fnm; }
    /** The directory Cluster that contains this PropertyNode */
    public Cluster getCluster() { return parent; }
    public abstract String getLocalString(String key);
    protected Properties getProps() {
        // Created on first use. A node that failed to load still answers with an empty set.
        if (props == null) props = new Properties();
        return props; }
    protected abstract boolean loadPropertiesFromInputStream(InputStream instr) throws IOException, InstantiationException, IllegalAccessException;
    /** @see PropertyPack#forEach */
    public void forEach(Consumer<String> sink) { getProps().forEach( (k,v) -> sink.accept((String)k)); }
    @Override
    public String toString() { return getClass().getSimpleName() + ": " + parent.toString() + " :: " + fileName; }
}

public class PropertyPropNode extends PropNode {
    /** Constructor - a Node  is the thing that reads one PropertyXX file *
    * @param home the Cluster that contains this file
    * @param fnm the relative name of this file, within the cluster
    */
    protected PropertyPropNode(Cluster home, String fnm) { super(home, fnm); }
    @Override
    public String getLocalString(String key) { return getProps().getProperty(key); }
    /** Load from .properties or .xml.
  * @param instr A non-null stream from which the properties are to be read
  * @return true iff the attempt is successful
  */
    @Override
    protected boolean loadPropertiesFromInputStream(InputStream instr)  {
        Properties ourProps = getProps();
        try  {
            if (fileName.endsWith(".xml")) ourProps.loadFromXML(instr);
            else try (Reader rdr = new InputStreamReader(instr)) { ourProps.load(rdr); }
            return true;
            }
       catch (IOException | NullPointerException ex) {
          // stay quiet for a SaveCluster - its file may not exist yet
          if (!(parent instanceof SaveCluster)) Message.exception("loading properties from " + fileName, ex);
          return false;
          }
        }
    }  // end class PropertyPropNode


public class SaveNode extends PropertyPropNode {
    public SaveNode(Cluster home, String fnm) { super(home, fnm); }
    public File getSaveFile() {
        SaveCluster dad = (SaveCluster)parent;
        // This is the exact file written by store(), for example dir/PropPackTemp.properties.
        return new File(dad.dir, dad.memberStem + dad.extension);  // the exact location where we save
        }
    } // end SaveNode


/** The subclass of PropertyPack.PropNode that manages resource bundles */
public class ClassPropNode extends PropNode  {
    ResourceBundle bundle = null;
    BundleLoader loadBundle;
    /**
     * @param clus the cluster to which this node will belong.
     * @param file relative pathname of an instantiable subclass of ResourceBundle. */
    public ClassPropNode(Cluster clus, String file, Class<?> clazz) {
        super(clus, file);
        String appClassFileName = appClass.getSimpleName();
        // Only the recorded name changes. The bytes loaded are those of the stream already opened
        // for file.
        if (file.equals( appClassFileName + ".class")) fileName = appClassFileName + "-properties.class";
        // The loader's parent is the application class's loader, so the defined class can resolve
        // ResourceBundle and whatever else it refers to.
        loadBundle = new BundleLoader(clazz.getClassLoader());
        }

    @Override
    public String getLocalString(String key) {
        // A bundle that never loaded, or a missing or non-string key, gives null rather than an
        // exception.
        try { return bundle.getString(key); }
        catch (MissingResourceException | ClassCastException | NullPointerException ne) { return null; }
        }

    /** Note !!! no versioning. */
    @Override
    protected boolean loadPropertiesFromInputStream(InputStream instr)  {
        // The whole class file is read into one buffer before it is defined.
        EncodingManager buff= new EncodingManager(instr);  // read the class definition
        bundle = loadBundle.loadResourceBundle(buff.getByteBuffer());
        return bundle != null;
        }

    @Override
    protected Properties getProps() {
        if (props == null) props = new CProps();
        return props; }
    /** CProps holds no entries of its own, so the keys come from the bundle */
    @Override
    public void forEach(Consumer<String> sink) { bundle.keySet().forEach(sink); }

    @Override
    public String toString() { return getClass().getSimpleName() + ": " + parent.toString() + " :: " + fileName; }

    /** keeps us from having to copy over all the class properties, while offering the Properties methods */
    class CProps extends Properties {
        @Override
        public String getProperty(String key) { return bundle.getString(key); }
        @Override
        public Enumeration<?> propertyNames() { return bundle.getKeys(); }  // grmbl!!!  why was this not an Iterator<Object> ?
        }  // end CProps

    /**  class BundleLoader
     * builds a ClassLoader object to read a compiled XYZ.class file into a Resource Bundle */
    class BundleLoader extends ClassLoader {
        BundleLoader(ClassLoader cldr) { super(cldr); }
        ResourceBundle loadResourceBundle(ByteBuffer src) {
            try {
                // With a null name, the class name is taken from the bytes. Each ClassPropNode has
                // its own BundleLoader.
                Class<?> cls = defineClass(null, src, null);
                resolveClass(cls);
                // The class needs an accessible no-argument constructor and must be a
                // ResourceBundle, or null is returned.
                return (ResourceBundle)cls.newInstance();
                }
                catch (InstantiationException | IllegalAccessException | ClassCastException | ClassFormatError | NoClassDefFoundError | SecurityException | NullPointerException ne) { return null; }
              }
        }  // end BundleLoader
    }  // end ClassPropNode


// - - - - - - getting properties again - - - - - - - - - - - - - - - - - -

/** the System's definition of property support.   */
public class SystemPropNode extends PropNode {
    public SystemPropNode() { super(null, null); }
    @Override
    public Properties getProps() { return System.getProperties(); }
    @Override
    public String getLocalString(String key) { return System.getProperty(key); }
    @Override
    protected boolean loadPropertiesFromInputStream(InputStream instr) { return true; } // no local version
    @Override
    public String toString() { return "SystemPropNode"; }
    } // end SystemPropNode


// - - - - - - getting properties again - - - - - - - - - - - - - - - - - -


/** PropertyPack.parseAsArray - static utility used to interpret a string as an arraylist
 * <br>If the trimmed string is enclosed in [ ], the content is split at commas;
 * leading and trailing whitespace of each element is dropped, internal whitespace is kept,
 * and a backslash makes the next character literal.
 * <br>Otherwise the whole trimmed string is one element, with single backslashes removed
 * and "\\" turned into "\".
 * @param s The input
 * @return null if s is null; an empty list if s is empty or only whitespace
*/
static public ArrayList<String> parseAsArray(String s) {
    if (s == null) return null;
    ArrayList<String> val = new ArrayList<>();
    s = s.trim();
    if (s.startsWith("[") && s.endsWith("]")) {
        int endX = s.length() - 1;
        StringBuilder sb = new StringBuilder();
        int lastNonwhiteLen = -1;  // index, if it were in the result
        // For example, "[ a b , c\,d ]" gives ["a b", "c,d"]. "[]" gives one empty element, and
        // "[a,]" gives "a" and "".
        for (int sx = 1; sx < endX; sx++) {  // don't take the [ ]
            char c = s.charAt(sx);
            // Leading whitespace is dropped until the first kept character. Later whitespace is
            // kept provisionally and trimmed at the next comma.
            if (Character.isWhitespace(c)) {  // preserve internal spaces
                if (lastNonwhiteLen >= 0) sb.append(c);
                continue;
                }
            // An escaped character counts as content, so an escaped space survives trimming. A
            // backslash just before "]" is kept as ordinary text.
            if (c == '\\' && sx < endX - 1) {  // next gets in
                sx++;
                sb.append(s.charAt(sx));
                lastNonwhiteLen = sb.length();
                continue;
                }
            if (c == ',') {  //  end this key
                // This cuts off the trailing whitespace appended after the last kept character.
                if (lastNonwhiteLen >= 0) sb.setLength(lastNonwhiteLen);
                val.add(sb.toString());
                sb.setLength(0);
                lastNonwhiteLen = -1;
                continue;
                }
            // else normal text
            sb.append(c);
            lastNonwhiteLen = sb.length();
            } // end while each char not ]
        if (lastNonwhiteLen >= 0) sb.setLength(lastNonwhiteLen);
        val.add(sb.toString());  // remaining string
        }
     else {
        // not open & close []s
        if (s.isEmpty()) return val; // trim() removed all whitespace
        // U+FF00 temporarily holds each "\\" while single backslashes are removed, so "a\\b\c"
        // becomes "a\bc".
        val.add(s.replace("\\\\", "\uff00").replace("\\", "").replace("\uff00", "\\"));  // one element, ignoring commas
        }
    return val;
    }


/** Inverse of parseAsArray(): whitespace, ',', ']' and '\' in each element are escaped with '\'.
 * @param a a list of strings
* @return a bracketed, comma separated String that parseAsArray() turns back into the elements;
* null if a is null
*/
static public String unparseStringArray(ArrayList<String> a) {
    if (a == null) return null;
    StringBuilder v = new StringBuilder("[");
    // map appends the escaped characters and forEachOrdered drives it in list order. For ["a
    // b","c,d"] the result is "[a\ b,c\,d]".
    a.stream().map((String s) -> {
                for (int cx = 0;  cx <  s.length(); cx++) {
                    char c = s.charAt(cx);
                    if (Character.isWhitespace(c) || c == ',' || c == ']' || c == '\\') v.append('\\');
                    v.append(c);
                    }
                return s;
                }).forEachOrdered(_item -> { v.append(","); });  // map shows each String as "pearls", now visit them
    // An empty list yields "[]".
    if (a.size() > 0) v.setLength(v.length() - 1);  // drop the comma after the last element
    v.append("]");
    return v.toString();
    }


/** Alternate of unparseStringArray().  For occasional convenience.  */
static public String unparseStringArray(String[] a) {
    ArrayList<String> val = new ArrayList<>();
    val.addAll(Arrays.asList(a));
    return unparseStringArray(val);
    }

/** Search the PropertyGroups for the property.  This method has implicit, 'def val' of null.
* @return the property, or null if it cannot be found in any PropNode
*/
public String getProperty(String key) {
    // Any pending timed save is written before every lookup.
    flushSave();  // just in case.
    CacheEntry entry = entrys.get(key);
    mostRecentSource = null;
    if (entry != null) {
        mostRecentSource = entry.node;
        return entry.value;
        }
    for (Cluster cl : clusters) {
        for (PropNode pn : cl.propNodeList) {
            String val = pn.getLocalString(key);
            if (val != null) {
                mostRecentSource = pn;
                entrys.put(key, new CacheEntry(pn, val)); // save for later
                return val; // success
                }
            }
        }
    // Misses are cached with a null node and value. Cache entries are dropped or replaced only by
    // setProperty, so a key that was missed stays missing until it is set.
    entrys.put(key, new CacheEntry(null, null));  // we know - so cache it and quit checking on this key
    return null;
    }

/** Search the PropertyGroups for the property.  This method allows any 'def val'.
* @return the property value, or the default value if it cannot be found
*/
public String getProperty(String key, String defVal) {
    String tProp = getProperty(key);
    return (tProp == null) ? defVal : tProp;
    }

/** the PropNode that supplies the value for key, or null if none does */
public PropNode getNode(String key) { getProperty(key);  return entrys.get(key).node; }

    /** @param s the value
    @param defaultVal return value when unable to yield a usable result from s
    @return the value as parsed by INumber, or defaultVal if unusable.
    */
public static int toInt(String s, int defaultVal) {
    INumber num = INumber.parseNumb(s);
    if (num == null || num.getFormat() == 'u') return defaultVal;
    return num.getVal();
    }

/**
 * -999 is returned when the key is absent or its value unusable.
 */
public int getInt(String key) { return getInt(key, -999); }
public int getInt(String key, int defVal) {
    String sVal = getProperty(key);
    if (sVal == null) return defVal;
    return toInt(sVal, defVal);
    }

    /** @param s value - not necessarily knowably meaningful
    * @param defVal returned when s is null or not recognized
    * @return true for "1", "true", "on", "yes", "t", "ok", "okay"; false for "0", "false", "off", "no", "f", "nil", "null"
    * (trimmed, not case-sensitive);  defVal otherwise
    */
public static boolean toBoolean(String s, boolean defVal) {
    if (s == null) return defVal;
    s = s.trim().toLowerCase();
    switch (s) {
    case "1":
    case "true":
    case "on":
    case "yes":
    case "t":
    case "ok":
    case "okay": return true;
    case "0":
    case "false":
    case "off":
    case "no":
    case "f":
    case "nil":
    case "null": return false;
    }
    return defVal;
    }
    // lots of entry points, for convenience and robustness to improper calls, despite the slight inefficiency vs asserting that the caller is using the standard API correctly
    public static boolean toBoolean(String s, String defVal) {
        // defVal is read by the same rules, with false as the final fallback, so
        // toBoolean("maybe", "yes") is true.
        if (s == null) return toBoolean(defVal, false);
        s = s.trim().toLowerCase();
        switch (s) {
        case "1":
        case "true":
        case "on":
        case "yes":
        case "t":
        case "ok":
        case "okay": return true;
        case "0":
        case "false":
        case "off":
        case "no":
        case "f":
        case "nil":
        case "null": return false;
        }
        return toBoolean(defVal, false);
        }

public boolean getBoolean(String key) { return getBoolean(key, false); }
public boolean getBoolean(String key, boolean defVal) {
    String sVal = getProperty(key);
    if (sVal == null) return defVal;
    return toBoolean(sVal, defVal);
    }

/** Essentially {@code  return getProperty(key); }
@param key what to search for
@return The value part of the first kv pair found having key = the argument key, searching the sources till one has a non-null value for key
@see #getProperty
*/
public String getString(String key) { return getProperty(key); }
public String getString(String key, String defVal) {
    String val = getProperty(key);
    if (val == null) return defVal;
    return val;
    }

/** perform the separation on getting a string by using {@link #parseAsArray}
 @param key what to search for
 @return The {@link #parseAsArray}-parsed value part of the first kv pair found having key = arg, searching the sources till one has a non-null
 */
public ArrayList<String> getArray(String key) { return parseAsArray(getProperty(key)); }

/** Set a property in the SaveNode; it is written to the save file by a delayed store().
* @param key the key to set.
* @param value the value to assign to key.  If null, the key is removed from the SaveNode;
* other sources may still supply a value.
* @return the prior value.  null is returned if the pp is immutable (see {@link #isMutable}), or for a new key.
*/
public String setProperty(String key, String value) {
    if (saveNode == null) {
        if (!warnedAboutNoSave) {
            Message.beep("WARNING: Properties are not being saved");
            warnedAboutNoSave = true;
            }
        return null;  // cannot be saved, so ignore it
        }
    Properties props = saveNode.getProps();
    // oldVal comes from the whole search, not just the SaveNode, so the returned prior value may
    // belong to another cluster.
    String oldVal = getProperty(key);
    boolean changed = false;
    if (value == null) {
        if (oldVal != null) {
            props.remove(key);
            entrys.remove(key);
            String newVal = getProperty(key);  // bad co-dependency !!!  Needed now?
            if (newVal != null) System.out.println("Deleted '" + key + "' but it still has a value in " + entrys.get(key).node.toString());
            // we deleted only the save value; the next getProperty() searches all sources again
            entrys.put(key, null);
            // This counts as a change even when the key lived only in another source and
            // props.remove removed nothing.
            changed = true;
            }
        }
    else {
        props.setProperty(key, value);
        entrys.put(key, new CacheEntry(saveNode, value)); // straight back in, thank you
        // changed is measured against the value resolved from any source. Setting a key to the
        // value it already resolves to puts it in the SaveNode but does not mark the cluster
        // modified or schedule a store.
        changed = ! value.equals(oldVal);
        }

    if (changed) {
        ((SaveCluster)saveNode.parent).modified = true;
        // storeProps exists whenever saveNode does, because createSaveNode creates both.
        storeProps.enqueue();
        }
    return oldVal;
    }

private void createSaveTimer() {
    // 1000 * 15 = 15000 ms. Each enqueue of a change goes to this one-shot timer.
    if (isMutable()) storeProps = OneShotTimer.create(1000*WAIT_FOR_MORE_CHANGES, () -> store());
    }

/**  Save to file if any properties have changed.  This is done by a one-shot timer to allow time to collect more changes.
   * Call flushSave() if certainty is needed immediately.
   * An .xml save file gets the header "from " + this class name;
   * a .properties save file gets the header "from " + destination file name.
   */
public void store() {
    SaveCluster dad = (SaveCluster)saveNode.parent;
    if (!dad.modified) return;
    // The flag is cleared before writing, so a failed write is not retried until another change.
    dad.modified = false;
    File dest = saveNode.getSaveFile();
    if (dest.getPath().endsWith(".xml")) {
        // An .xml destination is written with storeToXML. Any other extension gets the plain
        // .properties format.
        try (OutputStream osw = new BufferedOutputStream(new FileOutputStream(dest))) { saveNode.props.storeToXML(osw, "from " + getClass().getCanonicalName()); }
        catch (IOException ex) { Message.fileException("saving properties to XML", ex); }
        }
    else {
        try (Writer w = new FileWriter(dest)) { saveNode.props.store(w, "from " + dest.getPath()); }
        catch (IOException ex) { Message.fileException("saving properties", ex); }
        }
    }

public void dumpInfo() {
    System.out.println("Properties.dumpInfo: PropertyPack for " + packStem + "    in Locale " + theLocale);
    clusters.forEach(cl -> {
        System.out.println("    " + cl);
        if (cl.propNodeList != null) cl.propNodeList.forEach(pn -> {
                String propInfo = ("        " + pn.getClass().getSimpleName() + " : " + pn.fileName);
                if (mostRecentSource == pn) propInfo += "  (mostRecentSource)";
                System.out.println(propInfo);
                });
        });
    }

public static void dumpStrings(String what, String[] ss)  {
    System.out.println(what);
    for (String s : ss) { System.out.println("     " + s);}  ;
    }


/* - - - - - - -   main  - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -*/

/* test/main()   */
public static void main(String[] args) throws IOException {
    ElapsedTime runTime = new ElapsedTime();
    File testDir = new File(".").getAbsoluteFile();
    File tempProps = new File(testDir, "PropPackTemp.properties");
    // Starting with no save file makes the first lookups come from the jar and directory clusters.
    tempProps.delete();
    PropertyPack pp = new PropertyPack("PropertyPack", PropertyPack.class);
    pp.addCluster(pp.new SaveCluster(tempProps));
    pp.addCluster(pp.new JarCluster(PropertyPack.class, "com.obroria.tools.Pictools"));
    pp.addCluster(pp.new DirCluster(new File(testDir, "test/sampleXMLfile.xml")));
    pp.verifySaveNode();
    runTime.print("pp defined");
    System.out.println("");
    System.out.println("Expect 3 Clusters and 4 PropNodes");
    pp.dumpInfo();

    final String testKey = "integer.property";
    // These checks run only with assertions enabled; otherwise main just prints.
    assert("this is from Pictools_en_US.properties".equals(pp.getProperty("About.text")));

    int loadedValue = pp.getInt(testKey);
    assert(loadedValue == 247);

    pp.setProperty(testKey, "12");  // integer.property = 12
    assert(pp.getInt(testKey) == 12);

    System.out.println("Expect a message about 'integer.property' still having a value");
    // Deleting the saved value lets the value from a later cluster, 247, show through again.
    pp.setProperty(testKey, null);  // delete.  It will now load from file

    int recoveredValue = pp.getInt(testKey);
    assert(recoveredValue == 247);

    String oldUnused = pp.setProperty("unused", "define-only");

    assert (oldUnused == null);

    InputStream isr = pp.openFile("com/obroria/tools/Pictools.properties");
    String allprops = IOUtils.readWholeFile(isr);
    // The embedded file must be at least 91 characters long.
    System.out.println("embedded Pictools.properties begins\n    " + allprops.substring(0, 91));

    OpenFile_Iterator testIter = (OpenFile_Iterator) pp.openPropertyFiles("Pictools");
    testIter.forEachRemaining(instr -> {
        System.out.println("    iteration visits " + testIter.getFullName());
        try { instr.close(); } catch (IOException ex) { }
        });

    System.out.println("");
    System.out.println("Five asserts succeeded");
    runTime.print("work done");
    }


} // end class
