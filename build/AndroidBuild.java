/*
 * Prepares the Android pieces that a plain Java build lacks. It unpacks the dependency AARs into
 * target/aar, copies the classes from their jars onto the class path, and patches their resources
 * so the older aapt accepts them. It also builds a STORED framework package for aapt's -I option.
 * It then runs aapt once over the app's resources and the main libraries' resources, which gives
 * the app R class, resources.ap_ and a merged R.txt. From that R.txt, writeR derives one R class
 * per library package, using the app's ids. A stamp of the AAR file names lets a rerun skip
 * unpacking when the set is unchanged, but aapt and the R classes are regenerated on every run.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
 * unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the class path
 * (target/classes, test-only AARs in target/test-classes), rewrites the aapt2-only syntax of their resources for
 * Debian's aapt 10, runs aapt on the app's resources and the libraries', writes an R class per library package from
 * its R.txt, and the test_config.properties that Robolectric reads.
 * Usage: java build/AndroidBuild.java &lt;basedir&gt; &lt;target&gt;
 */
public class AndroidBuild {
    /**
     * Made absolute in main, so the paths written into aapt's command line and into the properties
     * file do not depend on a later working directory.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        Path work = target.resolve("aar");
        Set<String> mainAars = names(target.resolve("aars/main"));
        // The stamp is the sorted main list, a bar, then the sorted test list, e.g.
        // "a.aar,b.aar|a.aar,b.aar,c.aar"; names returns TreeSets, so the same files always give
        // the same text.
        String stamp = String.join(",", mainAars) + "|" + String.join(",", names(target.resolve("aars/test")));
        Path stampFile = work.resolve("stamp");
        // A missing stamp or any change in either list makes the run fresh: the work directory is
        // wiped and every AAR is unpacked again. Otherwise the unpacked copies from the last run
        // are reused as they are.
        boolean fresh = !Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp);
        List<Path> libs = new ArrayList<>();
        if (fresh) {
            deleteTree(work);
            Files.createDirectories(work);
        }
        // Walks the AARs of aars/test. One that is also listed in aars/main is unpacked from the
        // main copy and treated as a main library; the rest are test-only.
        for (String aar : names(target.resolve("aars/test"))) {
            boolean main = mainAars.contains(aar);
            Path dir = work.resolve(aar.replace(".aar", ""));
            if (fresh) {
                unzip(target.resolve(main ? "aars/main" : "aars/test").resolve(aar), dir, null);
                Path classes = target.resolve(main ? "classes" : "test-classes");
                try (Stream<Path> jars = Files.walk(dir)) {
                    // Every jar inside the AAR is unpacked with only its .class entries kept; a
                    // class present in two jars keeps the copy written last.
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                        unzip(jar, classes, n -> n.endsWith(".class"));
                    }
                }
                // Patched only right after unpacking, so the rewrite is never applied a second
                // time on top of an already rewritten copy.
                if (Files.isDirectory(dir.resolve("res"))) rewriteRes(dir.resolve("res"));
            }
            // This sits outside the fresh block, so reused copies still reach aapt. Test-only
            // libraries and libraries without res are left out of aapt and writeR.
            if (main && Files.isDirectory(dir.resolve("res"))) libs.add(dir);
        }
        Path framework = work.resolve("framework.apk");
        // Built only when missing; a fresh run deletes the work directory, so the package is
        // rebuilt then too.
        if (!Files.exists(framework)) {
            // Debian's aapt can read the API 34 framework table of android-all 14, zipped STORED
            Path fw = work.resolve("framework");
            unzip(target.resolve("aars/android-all-framework.jar"), fw,
                    n -> n.equals("AndroidManifest.xml") || n.equals("resources.arsc"));
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(framework))) {
                // With STORED, each entry's size, compressed size and CRC must be set before
                // putNextEntry. That is why each file is read whole and checksummed first.
                out.setMethod(ZipOutputStream.STORED);
                for (String n : new String[]{"AndroidManifest.xml", "resources.arsc"}) {
                    byte[] b = Files.readAllBytes(fw.resolve(n));
                    ZipEntry e = new ZipEntry(n);
                    CRC32 crc = new CRC32();
                    crc.update(b);
                    e.setSize(b.length);
                    e.setCompressedSize(b.length);
                    e.setCrc(crc.getValue());
                    out.putNextEntry(e);
                    out.write(b);
                    out.closeEntry();
                }
            }
        }
        Path gen = target.resolve("generated-sources/r");
        // Cleared on every run, so the R source of a library that was dropped does not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m with -J writes the app's R.java into its package's folders, and --auto-add-overlay
        // lets the library -S folders add resources that the app's folder does not declare.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path lib : libs) {
            cmd.add("-S");
            cmd.add(lib.resolve("res").toString());
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // --output-text-symbols makes aapt write R.txt into work, which the id map below reads; -F
        // writes the packaged resources that test_config.properties points to.
        cmd.addAll(List.of("--output-text-symbols", work.toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's messages in the build output, and a nonzero exit stops the build
        // before R.txt is read.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        // Each line has four space-separated fields, e.g. "int string app_name 0x7f0e001b". The
        // limit of 4 keeps an int[] value such as "{ 0x7f04002a, 0x7f04002b }" in one piece. The
        // key is the type plus the name.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        // Seeded with the app's own package, so a library declaring that package never replaces
        // the R that aapt wrote. When add returns false, a second library with an already written
        // package is also skipped.
        Set<String> done = new HashSet<>(Set.of("com.evremex.tutaxi.tutaxista"));
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            if (!Files.exists(rtxt) || pkg == null || !done.add(pkg)) continue;
            writeR(pkg, Files.readAllLines(rtxt), ids, gen);
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + base.resolve("src/main/assets")
                + "\nandroid_custom_package=com.evremex.tutaxi.tutaxista\n");
        // Written only after every step succeeded. A fresh run has already deleted the old stamp
        // along with the work directory, so a failed run is fresh again next time.
        Files.writeString(stampFile, stamp);
    }

    /** Library R: the names of its R.txt with the ids aapt gave them in the app. */
    static void writeR(String pkg, List<String> lines, Map<String, String> ids, Path gen) throws IOException {
        // TreeMap sorts the nested classes by resource type, so the same input yields the same
        // source.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            // Names that aapt gave no id in the app are dropped. Example: "int string lib_label
            // 0x7f0e0003", with ids holding 0x7f0e001b for "string lib_label", becomes "public
            // static final int lib_label = 0x7f0e001b;" in class string.
            if (f.length < 4 || !ids.containsKey(f[1] + " " + f[2])) continue;
            String value = ids.get(f[1] + " " + f[2]);
            // For an int[] value, "{" turns into "new int[]{", e.g. "{ 0x1, 0x2 }" becomes "new
            // int[]{ 0x1, 0x2 }".
            types.computeIfAbsent(f[1], t -> new StringBuilder())
                    .append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ")
                    .append(f[0].equals("int[]") ? value.replace("{", "new int[]{") : value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n")
                .append(body).append("  }\n"));
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n"));
    }

    /** aapt 10 reads none of aapt2's additions: rewrite them in the unpacked copy. */
    static void rewriteRes(Path res) throws IOException {
        Map<String, String> macros = new HashMap<>();
        // Matches a macro definition with a text-only body, together with the whitespace after it,
        // so removing it leaves no blank line.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // The first pass collects macros from every file, so a reference is inlined even when its
        // macro sits in another file; a name defined twice keeps the last definition found.
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f), old = text;
            // Decided by the name of the folder holding the file, so values-v21 and other
            // qualified values folders count too.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            text = macro.matcher(text).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet()) {
                // A reference is inlined only where it ends at a closing quote or fills an
                // element's text. Example: with macro m defined as @string/x,
                // android:text="@macro/m" becomes android:text="@string/x".
                text = text.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"")
                        .replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
            }
            if (values) {
                // An id becomes a generic item, and an attr in the android namespace loses its
                // format in either attribute order. A dimen ending in % becomes an item, e.g.
                // <dimen name="w">50%</dimen> becomes <item type="dimen" name="w">50%</item>.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            } else {
                // In layouts and other non-values files, every @id/ reference becomes @+id/, so
                // aapt creates the id when no values file declares it.
                text = text.replace("\"@id/", "\"@+id/");
            }
            if (!text.equals(old)) Files.writeString(f, text);
        }
    }

    /**
     * Returns the first package attribute found anywhere in the manifest text, or null when the
     * file or the attribute is missing.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Returns the sorted file names ending in .aar directly inside dir. A missing directory gives
     * an empty set, so with no aars/test the loop in main unpacks nothing.
     */
    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar"))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    interface Filter { boolean take(String name); }

    static void unzip(Path zip, Path dir, Filter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (filter != null && !filter.take(e.getName()))) continue;
                // Normalizing and then checking the prefix skips any entry whose name would land
                // outside dir, such as one containing ../.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes, replacing any file that an earlier entry
                // or archive wrote.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order lists each child before its parent folder, so every folder is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
