/*
 * Starts Equinox with the jars of one or more folders and runs an Eclipse application, exiting
 * with its result. main parses the options, lists each folder's jars and passes any jar lacking a
 * Bundle-SymbolicName through wrap, which builds a manifest and has rewrite copy the jar under the
 * configuration folder's "wrapped" directory. The collected jar URIs, with start suffixes from
 * START, become the osgi.bundles property. That property must be set through setInitialProperties
 * before EclipseStarter.run is called.
 */
package launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox (EclipseStarter) with every jar of one or more folders as bundles and runs an
 * Eclipse application on the calling (main) thread, which SWT needs.
 *
 * <pre>
 * java -cp launcher.jar:org.eclipse.osgi.jar launcher.Main \
 *      --bundles DIR [--bundles DIR2] --application ID [--data WS_DIR] [--config CFG_DIR] [-- app args]
 * </pre>
 * The project's own folders are given as --bundles too. Jars without Bundle-SymbolicName (batik, xml-apis-ext, ... from Maven Central) are wrapped on
 * the fly: BSN = common package prefix, every package exported at the jar's version,
 * DynamicImport-Package: *. Exit code = the application's Integer result.
 */
public final class Main {

    /** bundle symbolic name -> osgi.bundles suffix (start level and start). All others: level 4, not started. */
    private static final Map<String, String> START = new HashMap<>();
    static {
        START.put("org.apache.felix.scr", "@2:start");
        START.put("org.eclipse.equinox.common", "@2:start");
        START.put("org.eclipse.equinox.event", "@2:start");
        START.put("org.eclipse.core.runtime", "@4:start");
    }

    public static void main(String[] args) throws Exception {
        List<Path> dirs = new ArrayList<>();
        String app = null;
        Path data = null, config = null;
        List<String> appArgs = new ArrayList<>();
        // Options that take a value read args[++i], so a trailing option with no value throws
        // ArrayIndexOutOfBoundsException. "--" hands every remaining argument to the application.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--bundles": dirs.add(Paths.get(args[++i])); break;
                case "--application": app = args[++i]; break;
                case "--data": data = Paths.get(args[++i]); break;
                case "--config": config = Paths.get(args[++i]); break;
                case "--": for (i++; i < args.length; i++) appArgs.add(args[i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        // Missing --bundles or --application prints the usage line and exits with code 2 before
        // anything is created.
        if (dirs.isEmpty() || app == null) {
            System.err.println("usage: Main --bundles DIR... --application ID [--data DIR] [--config DIR] [-- args]");
            System.exit(2);
        }
        // Without --config a fresh temporary folder is used. The workspace defaults to its
        // "workspace" subfolder, so everything one run writes stays under one directory.
        if (config == null) config = Files.createTempDirectory("equinox-config");
        if (data == null) data = config.resolve("workspace");
        Path tmp = config; // install and user areas live inside the configuration folder
        Files.createDirectories(data);
        Files.createDirectories(config);
        Path wrapDir = Files.createDirectories(config.resolve("wrapped"));

        StringBuilder bundles = new StringBuilder();
        int count = 0;
        for (Path dir : dirs) {
            List<Path> jars;
            try (Stream<Path> s = Files.list(dir)) {
                // Only the folder's direct entries are listed, not subfolders. Sorting by path
                // string fixes the bundle order within a folder, while folders keep their
                // command-line order.
                jars = s.filter(p -> p.toString().endsWith(".jar")).sorted(Comparator.comparing(Path::toString)).toList();
            }
            for (Path jar : jars) {
                Manifest mf;
                try (JarFile jf = new JarFile(jar.toFile())) { mf = jf.getManifest(); }
                // A jar with no manifest gets empty attributes, so it takes the wrap branch below.
                Attributes a = mf == null ? new Attributes() : mf.getMainAttributes();
                String bsn = a.getValue("Bundle-SymbolicName");
                if (bsn == null) {
                    jar = wrap(jar, wrapDir);
                    // The attributes are re-read from the wrapped copy, which replaces the
                    // original jar for the rest of the loop.
                    try (JarFile jf = new JarFile(jar.toFile())) { a = jf.getManifest().getMainAttributes(); }
                    bsn = a.getValue("Bundle-SymbolicName");
                    System.out.println("[launcher] wrapped " + jar.getFileName() + " as bundle " + bsn);
                }
                // Drops directives after the name, e.g. "a.b;singleton:=true" becomes "a.b", so
                // the START lookup and the framework check see the bare name.
                bsn = bsn.split(";")[0].trim();
                if (bsn.equals("org.eclipse.osgi")) continue; // the framework itself is on the class path
                boolean fragment = a.getValue("Fragment-Host") != null;
                if (bundles.length() > 0) bundles.append(',');
                bundles.append("reference:").append(jar.toAbsolutePath().toUri());
                // Fragments get no suffix. Other bundles absent from START also get none and fall
                // to the default level 4 set below. For example, org.apache.felix.scr becomes
                // "reference:file:/…/scr.jar@2:start".
                if (!fragment) bundles.append(START.getOrDefault(bsn, ""));
                count++;
            }
        }
        System.out.println("[launcher] " + count + " bundles, application " + app + ", workspace " + data);

        Map<String, String> props = new HashMap<>();
        props.put("osgi.bundles", bundles.toString());
        props.put("osgi.bundles.defaultStartLevel", "4");
        props.put("osgi.startLevel", "6");
        props.put("osgi.install.area", tmp.resolve("install").toUri().toString());
        props.put("osgi.configuration.area", config.toAbsolutePath().toUri().toString());
        props.put("osgi.instance.area", data.toAbsolutePath().toUri().toString());
        props.put("osgi.user.area", tmp.resolve("user").toUri().toString());
        props.put("osgi.clean", "true");
        props.put("osgi.noShutdown", "false");
        props.put("eclipse.application", app);
        props.put("eclipse.ignoreApp", "false");
        props.put("eclipse.consoleLog", "true");
        props.put("osgi.framework.useSystemProperties", "true");
        EclipseStarter.setInitialProperties(props);

        List<String> eargs = new ArrayList<>(List.of("-consoleLog", "-nosplash"));
        eargs.addAll(appArgs);
        Object result = EclipseStarter.run(eargs.toArray(new String[0]), null);
        // An Integer result becomes the exit code, a null result gives 13, and any other object
        // gives 0.
        int code = result instanceof Integer ? (Integer) result : (result == null ? 13 : 0);
        System.out.println("[launcher] application returned " + result);
        System.exit(code);
    }

    /**
     * Takes up to three numeric parts after a dash. For example, "batik-css-1.17.jar" gives
     * "1.17", and "x-1.2.3.4.jar" gives "1.2.3" because the rest falls into [^/]*.
     */
    private static final Pattern VERSION = Pattern.compile("-(\\d+(?:\\.\\d+){0,2})[^/]*\\.jar$");

    /** Minimal bnd-like wrap of a plain jar into a bundle. */
    static Path wrap(Path jar, Path outDir) throws IOException {
        String name = jar.getFileName().toString();
        Matcher m = VERSION.matcher(name);
        String version = m.find() ? m.group(1) : "0.0.0";
        TreeSet<String> pkgs = new TreeSet<>();
        try (JarFile jf = new JarFile(jar.toFile())) {
            // A package is the directory of a class entry. Classes in the default package and
            // under META-INF add none.
            jf.stream().map(JarEntry::getName)
              .filter(n -> n.endsWith(".class") && n.contains("/") && !n.startsWith("META-INF/"))
              .forEach(n -> pkgs.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
        }
        // With no packages, the name loses everything from the first "-digit". So "foo-1.0.jar"
        // gives "foo", while "foo.jar" stays "foo.jar".
        String bsn = pkgs.isEmpty() ? name.replaceAll("-\\d.*$", "") : commonPrefix(pkgs);
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", bsn);
        a.putValue("Bundle-Version", version);
        if (!pkgs.isEmpty()) {
            StringBuilder exp = new StringBuilder();
            // Every package is exported at the jar's version, e.g.
            // org.a;version="1.17",org.a.b;version="1.17".
            for (String p : pkgs) exp.append(exp.length() == 0 ? "" : ",").append(p).append(";version=\"").append(version).append('"');
            a.putValue("Export-Package", exp.toString());
        }
        a.putValue("DynamicImport-Package", "*");
        // The copy keeps the original file name inside outDir, so a jar with the same name from
        // another folder replaces it.
        return rewrite(jar, mf, outDir.resolve(name));
    }

    /** Copies a jar with a new manifest, dropping signatures. */
    static Path rewrite(Path jar, Manifest mf, Path out) throws IOException {
        try (JarInputStream in = new JarInputStream(Files.newInputStream(jar));
             JarOutputStream os = new JarOutputStream(Files.newOutputStream(out), mf)) {
            for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
                String n = e.getName();
                // Signature files and the old manifest are skipped. The new manifest is written by
                // the JarOutputStream constructor, and old signatures would no longer match it.
                if (n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || n.equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
                os.putNextEntry(new JarEntry(n));
                in.transferTo(os);
                os.closeEntry();
            }
        }
        return out;
    }

    private static String commonPrefix(TreeSet<String> pkgs) {
        // Keeps the leading segments shared by every package. For example, {org.apache.batik.css,
        // org.apache.batik.util} gives "org.apache.batik". With nothing shared, e.g. {a.x, b.y}, n
        // reaches 0 and the first package "a.x" is returned.
        String[] first = pkgs.first().split("\\.");
        int n = first.length;
        for (String p : pkgs) {
            String[] s = p.split("\\.");
            int i = 0;
            while (i < Math.min(n, s.length) && s[i].equals(first[i])) i++;
            n = i;
        }
        return n == 0 ? pkgs.first() : String.join(".", java.util.Arrays.copyOf(first, n));
    }

}
