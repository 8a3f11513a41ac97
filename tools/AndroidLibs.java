/*
 * Works in two stages that read their settings from the opt map filled by main. The class stage
 * unpacks the class jars of the main and test AAR lists, each into its own directory, and skips a
 * directory whose stamp still lists the same AAR paths and sizes. The resource stage runs only
 * when the app manifest exists. It rebuilds the work directory, copies every AAR's res/ tree,
 * merges test-scope activities into the manifest and links everything with one aapt call. It then
 * compiles the generated R sources and, last, writes the Robolectric properties.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Makes Android libraries (AARs) usable from a plain Maven build; run by maven-antrun-plugin.
 *
 *  1. classes: unpacks every AAR's classes.jar (and libs/*.jar) into a class directory that is on
 *     Maven's class path (main-scope AARs into target/classes, test-scope ones into target/test-classes).
 *  2. resources (only if the app manifest exists): links the app's res/ and every AAR's res/ with aapt
 *     into one resource APK, compiles the R classes of the app and of every library package (same ids)
 *     into target/classes, and writes com/android/tools/test_config.properties so that Robolectric
 *     runs with these binary resources and a manifest that also declares the activities of the
 *     test-scope AARs (e.g. ComponentActivity from ui-test-manifest).
 *
 * Usage: java AndroidLibs.java key=value...  (keys: classes testClasses mainAars testAars work
 *        manifest res androidJar aapt); *Aars are path lists.
 */
public class AndroidLibs {
    /**
     * Each later step looks its settings up here: a missing path key makes Paths.get throw,
     * missing AAR lists count as empty, and aapt defaults to the plain command.
     */
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Splits at the first '=', so a value may itself contain '='; an argument without '='
        // throws here.
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        List<String> mainAars = paths(opt.get("mainAars")), testAars = paths(opt.get("testAars"));
        extractClasses(Paths.get(opt.get("classes")), mainAars);
        extractClasses(Paths.get(opt.get("testClasses")), testAars);
        Path manifest = Paths.get(opt.get("manifest"));
        if (Files.exists(manifest)) resources(manifest, mainAars, testAars);
        else System.out.println("[android] no " + manifest + ": skipping resources and R classes");
    }

    /**
     * Splits on the platform path separator, drops blank entries and treats null as empty. Sorting
     * makes the stamp text and the order of the aapt -S directories independent of argument order.
     */
    static List<String> paths(String s) {
        List<String> l = new ArrayList<>();
        if (s != null) for (String p : s.split(File.pathSeparator)) if (!p.isBlank()) l.add(p);
        Collections.sort(l);
        return l;
    }

    // ---- 1. classes ----
    static void extractClasses(Path out, List<String> aars) throws IOException {
        // One line per AAR, holding its path and its size in bytes, for example 'lib.aar 1024'.
        StringBuilder stamp = new StringBuilder();
        for (String a : aars) stamp.append(a).append(' ').append(new File(a).length()).append('\n');
        Path stampFile = out.resolve(".aar-classes.stamp");
        // An identical stamp means the same AARs of the same sizes were already extracted here, so
        // nothing is copied again.
        if (Files.exists(stampFile) && Files.readString(stampFile).contentEquals(stamp)) {
            System.out.println("[android] classes of " + aars.size() + " AARs already in " + out);
            return;
        }
        Files.createDirectories(out);
        int n = 0;
        for (String a : aars) {
            try (ZipFile aar = new ZipFile(a)) {
                for (ZipEntry e : Collections.list(aar.entries())) {
                    String name = e.getName();
                    // Only classes.jar and jars under libs/ are read, each streamed straight out
                    // of the AAR.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar")))
                        try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) { n += unpack(jar, out); }
                }
            }
        }
        // Written only after every AAR was unpacked, so a run that throws midway repeats the
        // extraction next time.
        Files.writeString(stampFile, stamp);
        System.out.println("[android] extracted " + n + " class files from " + aars.size() + " AARs into " + out);
    }

    static int unpack(ZipInputStream jar, Path out) throws IOException {
        int n = 0;
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            // Directories, jar manifests and module-info classes are skipped; any other name
            // already present is overwritten, so the copy unpacked last wins.
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")) continue;
            Path target = out.resolve(name).normalize();
            // A name whose normalized path falls outside out, such as one starting with '../', is
            // skipped.
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
            n++;
        }
        return n;
    }

    // ---- 2. resources ----
    static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");
    /**
     * ACTIVITY takes each activity element whole, self-closing or with a body. It matches across
     * lines because DOTALL is set, and lazily, so it stops at the first closing tag.
     */
    static final Pattern ACTIVITY = Pattern.compile("<activity\\b[^>]*?(/>|>.*?</activity>)", Pattern.DOTALL);

    static void resources(Path manifest, List<String> mainAars, List<String> testAars) throws Exception {
        Path work = Paths.get(opt.get("work"));
        Path classes = Paths.get(opt.get("classes"));
        // The work directory is deleted first, so res trees of AARs no longer listed do not stay
        // linked.
        deleteTree(work);
        Files.createDirectories(work.resolve("r"));
        String appManifest = Files.readString(manifest);
        Matcher pm = PACKAGE.matcher(appManifest);
        if (!pm.find()) throw new IllegalStateException(manifest + " has no package attribute");
        String appPackage = pm.group(1);

        List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "-M", work.resolve("AndroidManifest.xml").toString(),
                "-I", opt.get("androidJar"), "-J", work.resolve("r").toString(),
                "-F", work.resolve("resources.ap_").toString()));
        Path appRes = Paths.get(opt.get("res"));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }   // first -S wins
        Set<String> packages = new TreeSet<>();
        StringBuilder testActivities = new StringBuilder();
        List<String> all = new ArrayList<>(mainAars); all.addAll(testAars);
        for (String a : all) {
            try (ZipFile aar = new ZipFile(a)) {
                ZipEntry m = aar.getEntry("AndroidManifest.xml");
                // An AAR without a manifest reads as empty text, finds no package and is passed
                // over, resources and activities included.
                String libManifest = m == null ? "" : new String(aar.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8);
                Matcher lp = PACKAGE.matcher(libManifest);
                if (!lp.find()) continue;
                String pkg = lp.group(1);
                // A library in the app's own package needs no extra R class, since the app's R is
                // generated anyway.
                if (!pkg.equals(appPackage)) packages.add(pkg);
                if (testAars.contains(a)) {
                    Matcher am = ACTIVITY.matcher(libManifest);
                    while (am.find()) testActivities.append("    ").append(am.group().replace("android:name=\".", "android:name=\"" + pkg + ".")).append('\n');
                }
                // Each AAR gets its own folder named from the directory three levels above the
                // file and the file name without .aar, so g/a/v/a-v.aar gives g-a-v.
                Path res = work.resolve("res").resolve(new File(a).getParentFile().getParentFile().getParentFile().getName()
                        + "-" + new File(a).getName().replaceAll("\\.aar$", ""));
                boolean any = false;
                for (ZipEntry e : Collections.list(aar.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    Path t = res.resolve(e.getName()).normalize();
                    Files.createDirectories(t.getParent());
                    byte[] b = aar.getInputStream(e).readAllBytes();
                    if (e.getName().endsWith(".xml")) b = aapt1Compatible(new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(t, b);
                    any = true;
                }
                // Entries keep their res/ prefix, so the -S directory is the res folder inside the
                // copy; an AAR without resources adds none.
                if (any) { cmd.add("-S"); cmd.add(res.resolve("res").toString()); }
            }
        }
        // manifest for Robolectric: the app's, plus the activities that test-scope AARs declare
        String merged = appManifest;
        if (testActivities.length() > 0) {
            // The activities go before the last </application>; a manifest without one gets a new
            // application element before </manifest>.
            int i = merged.lastIndexOf("</application>");
            merged = i >= 0 ? merged.substring(0, i) + testActivities + "  " + merged.substring(i)
                    : merged.replace("</manifest>", "  <application>\n" + testActivities + "  </application>\n</manifest>");
        }
        // Written before aapt runs, because -M points at this merged copy rather than at the app
        // manifest.
        Files.writeString(work.resolve("AndroidManifest.xml"), merged);
        // Colon-separated, so aapt writes an R.java for each library package with the same ids as
        // the app's.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p;
        try {
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run aapt (Debian package: apt-get install -y aapt): " + e.getMessage(), e);
        }
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // the R classes of the app and of every library package, with the ids of resources.ap_
        List<File> rFiles;
        try (Stream<Path> s = Files.walk(work.resolve("r"))) { rFiles = s.filter(f -> f.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList()); }
        // Needs a JDK: on a bare runtime this lookup yields null.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            Files.createDirectories(classes);
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8", "--release", "17"),
                    null, fm.getJavaFileObjectsFromFiles(rFiles)).call();
            if (!ok) throw new IllegalStateException("javac of R classes failed");
        }
        // Placed under the test class directory; the absolute paths keep it valid whatever
        // directory the tests run from.
        Path cfg = Paths.get(opt.get("testClasses")).resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", work.resolve("AndroidManifest.xml").toAbsolutePath().toString());
        props.setProperty("android_resource_apk", work.resolve("resources.ap_").toAbsolutePath().toString());
        props.setProperty("android_custom_package", appPackage);
        try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "written by tools/AndroidLibs.java"); }
        System.out.println("[android] linked resources of " + (cmd.stream().filter("-S"::equals).count()) + " res dirs, "
                + rFiles.size() + " R classes into " + classes + "; Robolectric config " + cfg);
    }

    /**
     * aapt (v1) does not know aapt2's short forms such as <id name="x"/>, and Debian's framework-res.apk
     * (API 29) lacks android:lStar (API 31), which androidx.core's ColorStateListItem names: that entry is
     * left out (the styleable keeps the library's own lStar).
     */
    static String aapt1Compatible(String xml) {
        // For example <id name="x"/> becomes <item name="x" type="id"/>, and the lStar attr is
        // removed together with the whitespace before it.
        return xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void deleteTree(Path p) throws IOException {
        // A missing path needs no work; the reverse sort puts every entry before its parent
        // directory, so each directory is empty when it is deleted.
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
    }
}
