/*
 * Android resource step of the Maven build, run by exec-maven-plugin in generate-sources
 * (JDK 11+ single-file source launcher: `java tools/AndroidResources.java key=value ...`).
 *
 *  1. unzips every AAR that maven-dependency-plugin copied into <work>/unpacked/<name>/
 *  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes, so that javac,
 *     kotlinc and surefire see the library classes
 *  3. copies each AAR's res/ (and the app's res/) under <work>/, rewriting the aapt2-only
 *     syntax that Debian's aapt (v1, API 29) rejects
 *  4. builds a stub "android" package holding the framework attrs newer than the API 29
 *     framework-res.apk (ids read from android-all's android.R$attr), so that styleables
 *     such as core's ColorStateListItem/android:lStar keep their R fields
 *  5. turns the ids of the committed R.java files into <public> declarations, runs aapt
 *     (app res first, library res as overlays) -> <work>/resources.apk + R.txt, and, when
 *     the committed ids put attr elsewhere than type 0x01, swaps the two type ids back in
 *     the binary output (aapt v1 insists on attr = 0x01)
 *  6. writes R.java for every library package (symbols of the AAR's own R.txt, values
 *     from aapt's table); the app's own R classes are committed and not generated
 *  7. checks the committed R.java files (styleable arrays and indices included) against
 *     aapt's table
 *  8. writes com/android/tools/test_config.properties for Robolectric
 */
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    static Map<String, String> opt = new LinkedHashMap<>();

    static String o(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
        return v;
    }

    static Path p(String k) { return Paths.get(o(k)).toAbsolutePath().normalize(); }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            // Only the first '=' splits, so a value may contain '='.
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        long t0 = System.currentTimeMillis();
        Path aarDir = p("aars"), work = p("work"), classes = p("classes"), genR = p("generatedSources");
        Path manifest = p("manifest"), appRes = p("res"), assets = p("assets");
        String maxRes = opt.getOrDefault("maxResVersion", "29");

        // library classes extracted by the previous run: remove them (a changed version must not leave stale classes)
        Path extractedList = work.resolve("library-classes.txt");
        // Unzipping only adds files, so classes listed by the previous run are deleted first; a
        // class dropped by a new version would otherwise stay.
        if (Files.exists(extractedList))
            for (String f : Files.readAllLines(extractedList, StandardCharsets.UTF_8)) Files.deleteIfExists(classes.resolve(f));
        deleteTree(work.resolve("unpacked"));
        deleteTree(work.resolve("res"));
        deleteTree(genR);
        Files.createDirectories(work);
        Files.createDirectories(classes);

        // 1 + 2: unpack AARs, classes.jar -> target/classes
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorted, so the extraction order, and which AAR wins a duplicate class, is the same
            // on every run.
            aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<Lib> libs = new ArrayList<>();
        Map<String, String> classOwner = new HashMap<>();
        Map<String, Integer> duplicates = new TreeMap<>();
        List<String> extracted = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve("unpacked").resolve(name);
            unzip(aar, dir, e -> true);
            Lib lib = new Lib();
            lib.name = name;
            lib.dir = dir;
            Path m = dir.resolve("AndroidManifest.xml");
            if (Files.exists(m)) {
                // Only the first package attribute counts; an AAR without one gets no R class in
                // step 6.
                Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(read(m));
                if (pm.find()) lib.pkg = pm.group(1);
            }
            libs.add(lib);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            for (Path jar : jars)
                unzip(jar, classes, e -> {
                    if (e.equals("META-INF/MANIFEST.MF") || e.endsWith("module-info.class") || e.startsWith("META-INF/versions/"))
                        return false;
                    extracted.add(e);
                    // Only .class entries are tracked; other resources in several jars simply
                    // overwrite.
                    String prev = e.endsWith(".class") ? classOwner.put(e, name) : null;
                    // A class repeated within one AAR (classes.jar and a libs/ jar) is not
                    // reported.
                    if (prev != null && !prev.equals(name)) duplicates.merge(prev + " / " + name, 1, Integer::sum);
                    return true;
                });
        }
        // the same class in two AARs usually means two versions of one library family (e.g. core
        // and a stale core-ktx): the later AAR (alphabetical) wins, which may be the older code
        duplicates.forEach((pair, n) -> System.err.println("[android] WARNING: " + n + " classes in both " + pair));
        // TreeSet: each path once and sorted, so the list is the same across runs.
        write(extractedList, String.join("\n", new TreeSet<>(extracted)) + "\n");

        // 3: copy + sanitize library resources (aapt2 macros are collected from all libraries first)
        Map<String, String> macros = new HashMap<>();
        // All libraries are scanned before any copy, so one library may use another's macro; a
        // repeated name keeps the last definition.
        for (Lib lib : libs) for (Path f : xmlFiles(lib.dir.resolve("res"))) if (isValues(f)) {
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        List<Path> resDirs = new ArrayList<>();
        for (Lib lib : libs) {
            Path src = lib.dir.resolve("res");
            // A library without resource files gets no -S overlay.
            if (!Files.isDirectory(src) || isEmpty(src)) continue;
            Path dst = work.resolve("res").resolve(lib.name);
            copyTree(src, dst);
            sanitize(dst, macros);
            resDirs.add(dst);
        }

        // 4: stub "android" package with framework attrs newer than the API 29 framework-res.apk
        Path stub = buildAndroidStub(work, p("androidJar"));

        // 4b: ids of the committed R classes -> <public> declarations (app res is copied, not edited)
        Path javaSrc = p("javaSources");
        Map<String, Set<String>> declared = declaredResources(appRes);
        Map<String, Map<String, Long>> committed = readCommittedR(javaSrc, declared);
        // The swap must be planned before publicXml, which writes every pinned id through it.
        TypeSwap swap = TypeSwap.plan(committed);
        Path appResCopy = work.resolve("app-res");
        deleteTree(appResCopy);
        // Only a copy of the app's res/ is sanitized and extended; the source folder stays
        // untouched.
        if (Files.isDirectory(appRes)) copyTree(appRes, appResCopy);
        sanitize(appResCopy, macros);
        // The <public> ids pin aapt to the committed values, so aapt's table must match the
        // committed R.java.
        write(appResCopy.resolve("values/zz_public_from_committed_R.xml"), publicXml(committed, swap));

        // 5: aapt
        Path apk = work.resolve("resources.apk");
        Path unusedJava = work.resolve("aapt-r-java-unused");   // aapt needs -J to write R.txt; not compiled
        deleteTree(unusedJava);
        Files.createDirectories(unusedJava);
        // The first -S (the app's res) takes precedence; --auto-add-overlay lets the library
        // folders add resources, not only override.
        List<String> cmd = new ArrayList<>(List.of(o("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "--max-res-version", maxRes,
                "-M", manifest.toString(),
                "-I", o("framework"), "-I", stub.toString(),
                "-S", appResCopy.toString()));
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-F", apk.toString(), "-J", unusedJava.toString(),
                "--output-text-symbols", work.toString()));
        Files.deleteIfExists(apk);
        run(cmd, work.resolve("aapt.log"));
        if (swap.active()) {
            // aapt v1 aborts unless attr is type 0x01 ("First type is not attr!"); the committed ids
            // want another type there, so aapt built with the two type ids exchanged: swap them back
            swap.rewriteApk(apk);
            swap.rewriteRTxt(work.resolve("R.txt"));
        }

        // 6: library R classes
        RTxt app = RTxt.read(work.resolve("R.txt"));
        Map<String, RTxt> byPkg = new TreeMap<>();
        for (Lib lib : libs) {
            Path rtxt = lib.dir.resolve("R.txt");
            // Skipped without package or with empty R.txt; AARs sharing a package are merged into
            // one R class.
            if (lib.pkg == null || !Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            byPkg.computeIfAbsent(lib.pkg, k -> new RTxt()).merge(RTxt.read(rtxt));
        }
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, RTxt> e : byPkg.entrySet())
            writeLibraryR(genR, e.getKey(), e.getValue(), app, missing);
        // Symbols aapt did not assign are left out of the generated R and listed here.
        write(work.resolve("missing-library-symbols.txt"), String.join("\n", missing) + "\n");

        // 7: committed R classes must agree with the table aapt built
        List<String> problems = checkCommittedR(javaSrc, app, declared);
        write(work.resolve("committed-r-check.txt"), String.join("\n", problems) + "\n");
        if (!problems.isEmpty()) {
            System.err.println("[android] committed R.java disagrees with aapt's table in " + problems.size()
                    + " field(s) (see " + work.resolve("committed-r-check.txt") + "):");
            problems.stream().limit(20).forEach(s -> System.err.println("  " + s));
            // Any value other than "warn" (default "fail") ends the build with exit code 3.
            if (!"warn".equals(opt.getOrDefault("onRMismatch", "fail"))) System.exit(3);
        }

        // 8: Robolectric build-system properties
        Path props = p("testConfig");
        Files.createDirectories(props.getParent());
        String pkg = opt.getOrDefault("customPackage", "");
        write(props, "android_merged_manifest=" + manifest + "\n"
                + "android_merged_resources=" + appResCopy + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + apk + "\n"
                + (pkg.isEmpty() ? "" : "android_custom_package=" + pkg + "\n"));

        // copy-dependencies never removes files: drop the copies so that a version change cannot leave a stale AAR
        deleteTree(aarDir);

        System.out.printf("[android] %d AARs, %d res overlays, %d library R classes, %d library symbols not in table, %d ms%n",
                aars.size(), resDirs.size(), byPkg.size(), missing.size(), System.currentTimeMillis() - t0);
    }

    static class Lib { String name, pkg; Path dir; }

    /** Rewrites, in a copied res/ folder, the aapt2-only syntax that aapt v1 (API 29) rejects. */
    static void sanitize(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            String t = read(f), orig = t;
            // Runs on every XML file, so @macro/ references in layouts are inlined too.
            t = replaceMacros(t, macros);
            if (isValues(f)) {
                // aapt2 <macro> definitions: inlined above, drop them
                t = t.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
                // aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // The same shorthand written as an empty element.
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // aapt v1 accepts fractions only in <item type="dimen">
                t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                // a framework attr inside a declare-styleable must not carry a format (aapt v1 sees a redefinition)
                t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
                // The same rule with the two attributes in the other order.
                t = t.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
            } else {
                // aapt v1 cannot forward-reference an id that a later element defines with @+id
                t = t.replace("\"@id/", "\"@+id/");
            }
            // Written back only when changed.
            if (!t.equals(orig)) write(f, t);
        }
    }

    // ---------------------------------------------------------------- R.txt

    /** R.txt: "int type name 0x7f..." / "int[] styleable Name { 0x.., 0x.. }" / "int styleable Name_attr 3" */
    static class RTxt {
        final Map<String, Map<String, String>> types = new TreeMap<>();   // type -> name -> "int"/"int[]" + value
        final Map<String, String> kinds = new HashMap<>();                 // type/name -> int | int[]

        static RTxt read(Path f) throws IOException {
            RTxt r = new RTxt();
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Limit 4 keeps "{ 0x.., 0x.. }" whole in the fourth part; a line with fewer than
                // four parts throws.
                String[] s = line.split(" ", 4);
                r.put(s[1], s[2], s[0], s[3]);
            }
            return r;
        }

        void put(String type, String name, String kind, String value) {
            // A repeated name overwrites the earlier value.
            types.computeIfAbsent(type, k -> new TreeMap<>()).put(name, value);
            kinds.put(type + "/" + name, kind);
        }

        String get(String type, String name) {
            Map<String, String> m = types.get(type);
            return m == null ? null : m.get(name);
        }

        void merge(RTxt o) {
            for (Map.Entry<String, Map<String, String>> t : o.types.entrySet())
                for (Map.Entry<String, String> e : t.getValue().entrySet())
                    put(t.getKey(), e.getKey(), o.kinds.get(t.getKey() + "/" + e.getKey()), e.getValue());
        }
    }

    static void writeLibraryR(Path genR, String pkg, RTxt lib, RTxt app, List<String> missing) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("/* Generated by tools/AndroidResources.java from the AAR's R.txt; ids from aapt's table. */\n");
        sb.append("package ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        for (Map.Entry<String, Map<String, String>> t : lib.types.entrySet()) {
            sb.append("\n    public static final class ").append(t.getKey()).append(" {\n        private ")
                    .append(t.getKey()).append("() {}\n");
            for (String name : t.getValue().keySet()) {
                // The value comes from aapt's table, not the AAR's R.txt; a name aapt did not
                // assign is skipped and reported.
                String kind = lib.kinds.get(t.getKey() + "/" + name);
                String v = app.get(t.getKey(), name);
                if (v == null) { missing.add(pkg + ".R." + t.getKey() + "." + name); continue; }
                // R.txt's "{ 0x.., 0x.. }" is already a valid Java array initializer. Fields are
                // not final, so they are no compile-time constants.
                if (kind.equals("int[]"))
                    sb.append("        public static int[] ").append(name).append(" = ").append(v).append(";\n");
                else
                    sb.append("        public static int ").append(name).append(" = ").append(v).append(";\n");
            }
            sb.append("    }\n");
        }
        sb.append("}\n");
        write(genR.resolve(pkg.replace('.', '/')).resolve("R.java"), sb.toString());
    }

    /** Compares every "public static int name = N;" and "int[] name = {...}" in committed R.java files. */
    static List<String> checkCommittedR(Path javaSrc, RTxt app, Map<String, Set<String>> declared) throws IOException {
        List<String> problems = new ArrayList<>();
        List<Path> rs;
        try (Stream<Path> s = Files.walk(javaSrc)) {
            rs = s.filter(f -> f.getFileName().toString().equals("R.java")).sorted().collect(Collectors.toList());
        }
        Pattern cls = Pattern.compile("class\\s+(\\w+)");
        Pattern fld = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(-?\\w+)\\s*;");
        Pattern arr = Pattern.compile("static\\s+(?:final\\s+)?int\\[\\]\\s+(\\w+)\\s*=\\s*(?:new int\\[\\]\\s*)?\\{([^}]*)\\}");
        for (Path f : rs) {
            String rel = javaSrc.relativize(f).toString();
            String type = null;
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                Matcher c = cls.matcher(line);
                // The nested class seen last names the type; lines before the first one are
                // skipped.
                if (c.find() && !c.group(1).equals("R")) type = c.group(1);
                if (type == null) continue;
                Matcher m = fld.matcher(line);
                if (m.find()) {
                    String want = app.get(type, m.group(1));
                    // Long.decode takes decimal, 0x hex and a leading minus.
                    long have = Long.decode(m.group(2));
                    // Only fields whose resource the app's res/ declares are compared.
                    if (want != null && declared.getOrDefault(type, Set.of()).contains(m.group(1)) && Long.decode(want) != have)
                        problems.add(rel + ": " + type + "." + m.group(1) + " = " + have + " but aapt assigned " + Long.decode(want)
                                + " (" + want + ")");
                    continue;
                }
                Matcher a = arr.matcher(line);
                if (a.find()) {
                    String want = app.get(type, a.group(1));
                    List<Long> have = new ArrayList<>();
                    for (String s : a.group(2).split(",")) if (!s.isBlank()) have.add(Long.decode(s.trim()));
                    // No check when aapt has no value or the app does not declare the styleable.
                    if (want == null || !declared.getOrDefault(type, Set.of()).contains(a.group(1).replaceAll("_.*", ""))) continue;
                    List<Long> w = new ArrayList<>();
                    for (String s : want.replaceAll("[{}]", "").split(",")) if (!s.isBlank()) w.add(Long.decode(s.trim()));
                    // List equality: same ids in the same order.
                    if (!w.equals(have)) problems.add(rel + ": " + type + "." + a.group(1) + "[] differs from aapt's " + want);
                }
            }
        }
        return problems;
    }

    /** type -> name -> id of every "static int" field in the committed R.java files (styleable left out). */
    static Map<String, Map<String, Long>> readCommittedR(Path javaSrc, Map<String, Set<String>> declared) throws IOException {
        Map<String, Map<String, Long>> out = new TreeMap<>();
        Pattern cls = Pattern.compile("class\\s+(\\w+)");
        Pattern fld = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(-?\\w+)\\s*;");
        List<Path> rs;
        try (Stream<Path> s = Files.walk(javaSrc)) {
            rs = s.filter(f -> f.getFileName().toString().equals("R.java")).sorted().collect(Collectors.toList());
        }
        for (Path f : rs) {
            String type = null;
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                Matcher c = cls.matcher(line);
                if (c.find() && !c.group(1).equals("R")) type = c.group(1);
                Matcher m = fld.matcher(line);
                // Styleable int fields are indices into arrays, not ids, so they are not pinned.
                if (type == null || type.equals("styleable") || !m.find()) continue;
                if (!declared.getOrDefault(type, Set.of()).contains(m.group(1))) continue;   // no resource yet: not pinned
                long id = Long.decode(m.group(2));
                Long prev = out.computeIfAbsent(type, k -> new TreeMap<>()).put(m.group(1), id);
                // Both sides unbox, so the ids are compared by value; two R classes must agree on
                // a name.
                if (prev != null && prev != id)
                    throw new IllegalStateException(f + ": " + type + "." + m.group(1) + " = " + id + " but another R class has " + prev);
            }
        }
        return out;
    }

    /** type -> names of the resources that the app's res/ folder declares (files, values, @+id). */
    static Map<String, Set<String>> declaredResources(Path res) throws IOException {
        Map<String, Set<String>> out = new TreeMap<>();
        if (!Files.isDirectory(res)) return out;
        // Groups are tag, name and the rest of the open tag; only elements whose first attribute
        // is name are matched.
        Pattern value = Pattern.compile("<(\\w[\\w-]*)\\s+name=\"([^\"]+)\"([^>]*)>");
        Pattern itemType = Pattern.compile("type=\"(\\w+)\"");
        Pattern newId = Pattern.compile("@\\+id/(\\w+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // Qualifiers are cut: drawable-hdpi gives drawable, values-v21 gives values.
                String dir = f.getParent().getFileName().toString(), type = dir.replaceAll("-.*", "");
                // Cut at the first dot: bg.9.png gives bg.
                String name = f.getFileName().toString().replaceAll("\\..*$", "");
                // Every file outside values declares a resource of its folder's type, XML or not.
                if (!type.equals("values")) out.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
                if (!f.toString().endsWith(".xml")) continue;
                String text = read(f);
                if (type.equals("values")) {
                    Matcher m = value.matcher(text);
                    while (m.find()) {
                        String tag = m.group(1), rtype = tag;
                        Matcher it = itemType.matcher(m.group(3));
                        if (tag.equals("item") && it.find()) rtype = it.group(1);
                        else if (tag.endsWith("-array")) rtype = "array";
                        else if (tag.equals("declare-styleable")) rtype = "styleable";
                        // android: names refer to framework resources, not app ones.
                        if (m.group(2).startsWith("android:")) continue;
                        out.computeIfAbsent(rtype, k -> new TreeSet<>()).add(m.group(2));
                    }
                }
                // @+id is collected from every XML file, values included.
                Matcher m = newId.matcher(text);
                while (m.find()) out.computeIfAbsent("id", k -> new TreeSet<>()).add(m.group(1));
            }
        }
        return out;
    }

    /** <public> for every committed id (in aapt's type numbering), plus <item type="id"> so @+id ids exist early enough. */
    static String publicXml(Map<String, Map<String, Long>> committed, TypeSwap swap) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- generated by tools/AndroidResources.java from the committed R.java files -->\n<resources>\n");
        for (Map.Entry<String, Map<String, Long>> t : committed.entrySet())
            for (Map.Entry<String, Long> e : t.getValue().entrySet()) {
                if (t.getKey().equals("id")) sb.append("    <item type=\"id\" name=\"").append(e.getKey()).append("\" />\n");
                sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n",
                        t.getKey(), e.getKey(), swap.map((int) (long) e.getValue())));
            }
        return sb.append("</resources>\n").toString();
    }

    /**
     * aapt v1 requires attr to be resource type 0x01; an aapt2-built app (whose ids are committed)
     * usually has anim=0x01, attr=0x04.  aapt is therefore given the committed ids with the type
     * bytes 0x01 and attr's type exchanged, and its output gets the same exchange afterwards:
     * type ids of the typeSpec/type chunks, the order of the type-name string pool, every
     * reference / attribute value, style parents and bag keys in resources.arsc, and the
     * resource map and typed attribute values of every compiled XML file.  All edits are in
     * place (no size changes).
     */
    static class TypeSwap {
        final int ta, tb;   // exchanged type ids of package 0x7f (a == b: nothing to do)

        TypeSwap(int ta, int tb) { this.ta = ta; this.tb = tb; }

        boolean active() { return ta != tb; }

        static TypeSwap plan(Map<String, Map<String, Long>> committed) {
            Map<String, Integer> typeIds = new TreeMap<>();
            for (Map.Entry<String, Map<String, Long>> t : committed.entrySet())
                for (Map.Entry<String, Long> e : t.getValue().entrySet()) {
                    long id = e.getValue();
                    if ((id >>> 24) != 0x7f)
                        throw new IllegalStateException("R." + t.getKey() + "." + e.getKey() + " is not an app id (0x7f......)");
                    // Type id is the second byte: 0x7f040003 gives 4.
                    int tid = (int) ((id >> 16) & 0xff);
                    Integer prev = typeIds.put(t.getKey(), tid);
                    if (prev != null && prev != tid)
                        throw new IllegalStateException("type " + t.getKey() + " uses two type ids: " + prev + " and " + tid);
                }
            Integer attr = typeIds.get("attr");
            if (attr == null) {
                // With no committed attr and type 1 unused, aapt can put attr at 0x01 itself; no
                // swap.
                if (!typeIds.containsValue(1)) return new TypeSwap(1, 1);
                // Type 1 is taken, so attr is assigned the lowest free id from 2: for anim=1,
                // color=2, id=3 the swap is (1, 4).
                attr = 2;
                while (typeIds.containsValue(attr)) attr++;
            }
            // ta is always 1, the type id aapt v1 demands for attr.
            return new TypeSwap(1, attr);
        }

        int map(int id) {
            if (ta == tb || (id >>> 24) != 0x7f) return id;
            int t = (id >> 16) & 0xff;
            int nt = t == ta ? tb : t == tb ? ta : t;
            // Replaces only the type byte: with swap (1, 4), 0x7f040003 becomes 0x7f010003 and
            // 0x7f010003 becomes 0x7f040003.
            return (id & 0xff00ffff) | (nt << 16);
        }

        int mapType(int t) { return t == ta ? tb : t == tb ? ta : t; }

        void rewriteRTxt(Path rtxt) throws IOException {
            List<String> out = new ArrayList<>();
            Matcher hex = Pattern.compile("0x[0-9a-fA-F]+").matcher("");
            for (String line : Files.readAllLines(rtxt, StandardCharsets.UTF_8)) {
                String[] s = line.split(" ", 4);
                // Styleable index lines hold positions, not ids; the styleable arrays are
                // rewritten and their framework ids pass through map() unchanged.
                if (s.length == 4 && !(s[0].equals("int") && s[1].equals("styleable"))) {
                    hex.reset(s[3]);
                    StringBuffer sb = new StringBuffer();
                    while (hex.find())
                        hex.appendReplacement(sb, String.format("0x%08x", map((int) Long.parseLong(hex.group().substring(2), 16))));
                    hex.appendTail(sb);
                    line = s[0] + " " + s[1] + " " + s[2] + " " + sb;
                }
                out.add(line);
            }
            Files.write(rtxt, out, StandardCharsets.UTF_8);
        }

        void rewriteApk(Path apk) throws IOException {
            Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
            try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(apk)));
                 ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    byte[] data = in.readAllBytes();
                    ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    if (e.getName().equals("resources.arsc")) rewriteArsc(buf);
                    else if (e.getName().endsWith(".xml") && data.length > 8 && buf.getShort(0) == 0x0003) rewriteXml(buf);
                    ZipEntry n = new ZipEntry(e.getName());
                    n.setMethod(e.getMethod());
                    // A STORED entry needs size and CRC before putNextEntry, or ZipOutputStream
                    // throws; the edits keep the length, so it equals the data length.
                    if (e.getMethod() == ZipEntry.STORED) {
                        CRC32 crc = new CRC32();
                        crc.update(data);
                        n.setSize(data.length);
                        n.setCompressedSize(data.length);
                        n.setCrc(crc.getValue());
                    }
                    out.putNextEntry(n);
                    out.write(data);
                    out.closeEntry();
                }
            }
            // The apk is replaced only after the whole rewrite has been written to the temporary
            // file.
            Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
        }

        static int u16(ByteBuffer b, int pos) { return b.getShort(pos) & 0xffff; }

        void value(ByteBuffer b, int v) {   // Res_value: size(2) res0(1) dataType(1) data(4)
            int type = b.get(v + 3) & 0xff;
            // Only references (0x01), attributes (0x02) and their dynamic forms (0x07, 0x08) hold
            // resource ids; other data types are plain values.
            if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(v + 4, map(b.getInt(v + 4)));
        }

        void rewriteArsc(ByteBuffer b) {
            int size = b.getInt(4);
            // Chunk walk: the header size at +2 gives the first child, each chunk's size at +4 the
            // next one. 0x0200 is a package chunk.
            for (int pos = u16(b, 2); pos < size; pos += b.getInt(pos + 4))
                if (u16(b, pos) == 0x0200) rewritePackage(b, pos);
        }

        void rewritePackage(ByteBuffer b, int start) {
            // Only the app package (id 0x7f) is renumbered; framework and other packages stay as
            // they are.
            if (b.getInt(start + 8) != 0x7f) return;
            int hsz = u16(b, start + 2), end = start + b.getInt(start + 4);
            // type names: string i is the name of type i+1 -> exchange the offsets of a-1 and b-1
            int pool = start + b.getInt(start + 8 + 4 + 256);
            // String pool header: stringCount at +8; the offset array starts right after the
            // header.
            int count = b.getInt(pool + 8), offsets = pool + u16(b, pool + 2);
            // ta is always 1, so only tb needs the bound check.
            if (tb - 1 >= count) throw new IllegalStateException("type id " + tb + " not in the type string pool (" + count + " types)");
            // Exchanging the two offsets exchanges the names without moving string data, so no
            // size changes.
            int oa = b.getInt(offsets + 4 * (ta - 1)), ob = b.getInt(offsets + 4 * (tb - 1));
            b.putInt(offsets + 4 * (ta - 1), ob);
            b.putInt(offsets + 4 * (tb - 1), oa);
            List<int[]> chunks = new ArrayList<>();   // {typeId, from, to} of typeSpec/type chunks
            int firstTypeChunk = -1;
            for (int pos = start + hsz; pos < end; pos += b.getInt(pos + 4)) {
                int type = u16(b, pos), csz = b.getInt(pos + 4);
                // 0x0202 is a typeSpec chunk and 0x0201 a type chunk; both hold their type id in
                // the byte at +8.
                if (type == 0x0202 || type == 0x0201) {
                    int tid = mapType(b.get(pos + 8) & 0xff);
                    b.put(pos + 8, (byte) tid);
                    if (type == 0x0201) rewriteTypeChunk(b, pos);
                    if (firstTypeChunk < 0) firstTypeChunk = pos;
                    chunks.add(new int[]{tid, pos, pos + csz});
                } else if (firstTypeChunk >= 0) {
                    // Only chunks after the first type chunk are collected, so the list covers
                    // firstTypeChunk to end without gaps.
                    chunks.add(new int[]{-1, pos, pos + csz});   // e.g. a library chunk: keep at the end
                }
            }
            // keep typeSpec/type chunks in ascending type order, as aapt writes them
            List<int[]> sorted = new ArrayList<>(chunks);
            // List.sort is stable: a typeSpec keeps its place before the type chunks of the same
            // id.
            sorted.sort(Comparator.comparingInt(c -> c[0] < 0 ? Integer.MAX_VALUE : c[0]));   // stable
            // The int[] elements are the same objects in both lists, so equals compares their
            // order only.
            if (firstTypeChunk >= 0 && !sorted.equals(chunks)) {
                // The sorted chunks exactly fill firstTypeChunk..end, so the copy back keeps every
                // byte count.
                byte[] body = new byte[end - firstTypeChunk];
                int o = 0;
                for (int[] c : sorted) {
                    for (int i = c[1]; i < c[2]; i++) body[o++] = b.get(i);
                }
                for (int i = 0; i < body.length; i++) b.put(firstTypeChunk + i, body[i]);
            }
        }

        void rewriteTypeChunk(ByteBuffer b, int pos) {
            int hsz = u16(b, pos + 2);
            int flags = b.get(pos + 9) & 0xff;
            // A sparse chunk has a different offset table, which the loop below would misread.
            if ((flags & 0x01) != 0) throw new IllegalStateException("sparse type chunk: not written by aapt v1");
            // ResTable_type holds entryCount at +12 and entriesStart at +16; the offset array
            // follows the header.
            int entryCount = b.getInt(pos + 12), entriesStart = pos + b.getInt(pos + 16);
            for (int i = 0; i < entryCount; i++) {
                int off = b.getInt(pos + hsz + 4 * i);
                // -1 means the type has no value for this entry in this configuration.
                if (off == -1) continue;
                int e = entriesStart + off;
                int esize = u16(b, e), eflags = u16(b, e + 2);
                // A complex entry's map keys are attr ids; map() leaves framework keys
                // (0x01......) untouched.
                if ((eflags & 0x0001) != 0) {   // ResTable_map_entry: parent(4) count(4), then ResTable_map[count]
                    b.putInt(e + 8, map(b.getInt(e + 8)));
                    int n = b.getInt(e + 12);
                    // Each ResTable_map is name(4) plus Res_value(8), hence the 12-byte stride.
                    for (int m = e + esize, k = 0; k < n; k++, m += 12) {
                        b.putInt(m, map(b.getInt(m)));
                        value(b, m + 4);
                    }
                } else {
                    // A simple entry's Res_value follows right after the entry header.
                    value(b, e + esize);
                }
            }
        }

        void rewriteXml(ByteBuffer b) {
            int size = b.getInt(4);
            for (int pos = u16(b, 2); pos < size; pos += b.getInt(pos + 4)) {
                int type = u16(b, pos), hsz = u16(b, pos + 2), csz = b.getInt(pos + 4);
                if (type == 0x0180) {            // resource map: attr id of each attribute name
                    for (int i = pos + hsz; i < pos + csz; i += 4) b.putInt(i, map(b.getInt(i)));
                } else if (type == 0x0102) {     // start element: attributes carry a typed value
                    int ext = pos + hsz;
                    // ResXMLTree_attrExt: ns(4) name(4), then attributeStart, attributeSize and
                    // attributeCount as 16-bit fields.
                    int attrStart = u16(b, ext + 8), attrSize = u16(b, ext + 10), attrCount = u16(b, ext + 12);
                    // Each attribute is ns(4) name(4) rawValue(4), then its typed Res_value at
                    // +12.
                    for (int i = 0; i < attrCount; i++) value(b, ext + attrStart + i * attrSize + 12);
                } else if (type == 0x0104) {     // CDATA
                    // CDATA extension: data(4), then the typed value.
                    value(b, pos + hsz + 4);
                }
            }
        }
    }

    // ------------------------------------------------------------ android stub

    /**
     * Debian's framework-res.apk is API 29.  Library styleables reference newer framework attrs
     * (core >= 1.7: android:lStar); without them aapt fails, and dropping them would remove
     * R.styleable fields the library bytecode reads.  This builds a second "android" package
     * (id 0x01) holding just the attrs added after API 29, with their real ids read from
     * android-all's android.R$attr; aapt merges it with framework-res.apk (-I twice).
     */
    static Path buildAndroidStub(Path work, Path androidJar) throws Exception {
        Path dir = work.resolve("android-stub");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        // Framework attr ids run from 0x01010000 without gaps: 1543 attrs end at 0x01010606.
        int lastApi29Attr = 0x01010000 + frameworkAttrCount(Paths.get(o("framework"))) - 1;
        StringBuilder sb = new StringBuilder("<resources>\n");
        // Parent null: android.R$attr comes from android-all only, never from this tool's own
        // classpath.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidJar.toUri().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", false, cl);
            TreeMap<Integer, String> newer = new TreeMap<>();
            for (Field f : attr.getFields())
                if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
                    int id = f.getInt(null);
                    // Only attrs of package 0x01, type 0x01, beyond API 29's last id.
                    if ((id & 0xffff0000) == 0x01010000 && id > lastApi29Attr) newer.put(id, f.getName());
                }
            for (Map.Entry<Integer, String> e : newer.entrySet()) {
                sb.append("  <attr name=\"").append(e.getValue()).append("\"/>\n");
                // <public> gives each attr the framework's real id, so compiled references equal
                // those of newer platforms.
                sb.append(String.format("  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>%n", e.getValue(), e.getKey()));
            }
        }
        sb.append("</resources>\n");
        write(dir.resolve("res/values/attrs.xml"), sb.toString());
        write(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        Path apk = work.resolve("android-stub.apk");
        Files.deleteIfExists(apk);
        // -x makes aapt number this package 0x01, like framework-res.apk.
        run(List.of(o("aapt"), "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), work.resolve("aapt-stub.log"));
        return apk;
    }

    /** Number of attrs (type 0x01) of package 0x01 in framework-res.apk: 1543 for Debian's API 29. */
    static int frameworkAttrCount(Path frameworkApk) throws IOException {
        try (ZipFile z = new ZipFile(frameworkApk.toFile())) {
            byte[] arsc = z.getInputStream(z.getEntry("resources.arsc")).readAllBytes();
            ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
            for (int pos = TypeSwap.u16(b, 2); pos < b.getInt(4); pos += b.getInt(pos + 4)) {
                if (TypeSwap.u16(b, pos) != 0x0200 || b.getInt(pos + 8) != 0x01) continue;
                int end = pos + b.getInt(pos + 4);
                for (int c = pos + TypeSwap.u16(b, pos + 2); c < end; c += b.getInt(c + 4))
                    if (TypeSwap.u16(b, c) == 0x0202 && b.get(c + 8) == 1) return b.getInt(c + 12);
            }
        }
        throw new IllegalStateException("no attr type in " + frameworkApk);
    }

    // ------------------------------------------------------------------ utils

    static String replaceMacros(String t, Map<String, String> macros) {
        // Fast path when no macro is used.
        if (!t.contains("@macro/")) return t;
        // Repeated passes resolve macros defined through other macros, at most 10 deep.
        for (int i = 0; i < 10 && t.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/(\\w+)").matcher(t);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String v = macros.get(m.group(1));
                // Any unknown macro fails the build.
                if (v == null) throw new IllegalStateException("undefined macro " + m.group());
                // quoteReplacement keeps $ and \ in macro values literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(v));
            }
            m.appendTail(sb);
            t = sb.toString();
        }
        return t;
    }

    static boolean isValues(Path f) { return f.getParent().getFileName().toString().startsWith("values"); }

    static List<Path> xmlFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
    }

    static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.noneMatch(Files::isRegularFile); }
    }

    static void run(List<String> cmd, Path log) throws Exception {
        // The log starts with the command and a blank line, which the failure output below skips.
        write(log, String.join(" ", cmd) + "\n\n");
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
        int rc = pr.waitFor();
        if (rc != 0) {
            System.err.println("[android] " + Paths.get(cmd.get(0)).getFileName() + " failed (exit " + rc + "); command and output in " + log + ":");
            Files.readAllLines(log, StandardCharsets.UTF_8).stream().skip(2)
                    .filter(l -> !l.isBlank() && !l.startsWith("max res ") && !l.contains("ResourceType W"))
                    .limit(40).forEach(l -> System.err.println("  " + l));
            System.exit(rc == 0 ? 1 : rc);
        }
    }

    interface Filter { boolean ok(String entry); }

    static void unzip(Path zip, Path to, Filter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.ok(e.getName())) continue;
                Path out = to.resolve(e.getName()).normalize();
                // An entry that normalizes outside the target folder (../) fails the extraction.
                if (!out.startsWith(to)) throw new IOException("bad zip entry " + e.getName());
                Files.createDirectories(out.getParent());
                // Every extracted class file passes through jetify.
                if (e.getName().endsWith(".class")) Files.write(out, jetify(in.readAllBytes()));
                else Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Old support-library names (not served here) that a served AAR still calls, and their AndroidX homes. */
    static final String[][] JETIFIER = {
            {"android/support/v4/view/", "androidx/core/view/"},
            {"android/support/v4/widget/", "androidx/core/widget/"},
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"}};

    /** Rewrites the support-library class names in a class file's constant pool, as Gradle's jetifier does. */
    static byte[] jetify(byte[] c) throws IOException {
        // Fast path: ISO-8859-1 maps each byte to one char, so an ASCII class name shows up as is.
        if (!new String(c, StandardCharsets.ISO_8859_1).contains("android/support/")) return c;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Magic, then minor and major version.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Pool indices start at 1; entry 0 does not exist.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            int size;
            switch (tag) {
                case 1:
                    // readUTF/writeUTF use the class file's length-prefixed modified UTF-8; the
                    // new length is written, and the rest refers to the pool by index, so it is
                    // copied unchanged.
                    String s = in.readUTF();
                    // Prefix replacement: RecyclerView also covers RecyclerView$Adapter.
                    for (String[] m : JETIFIER) s = s.replace(m[0], m[1]);
                    out.writeUTF(s);
                    continue;
                // Long and double occupy two pool slots, so the index skips one.
                case 5: case 6: size = 8; i++; break;              // long, double: two slots
                // Integer, float, field/method/interface refs, NameAndType, Dynamic and
                // InvokeDynamic: 4 bytes.
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: size = 4; break;
                // MethodHandle: kind(1) and index(2).
                case 15: size = 3; break;
                default: size = 2;                                  // class, string, method type, module, package
            }
            byte[] b = new byte[size];
            in.readFully(b);
            out.write(b);
        }
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                // Files.walk lists a folder before its contents, so directories exist before their
                // files.
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is empty when
            // deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static String read(Path f) throws IOException { return new String(Files.readAllBytes(f), StandardCharsets.UTF_8); }

    static void write(Path f, String s) throws IOException {
        Files.createDirectories(f.toAbsolutePath().getParent());
        Files.write(f, s.getBytes(StandardCharsets.UTF_8));
    }
}
