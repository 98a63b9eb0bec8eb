/*
 * Gets a plain Maven run ready to build an Android library, in one of two modes chosen by main.
 * The classes mode copies the jars inside each AAR into one class directory. The resources mode
 * unpacks each AAR's resources and rewrites XML that aapt v1 rejects. It then calls aapt once over
 * the app and all libraries, and builds an R class for each library from the app's linked symbol
 * table. Both modes find AARs through aars, whose sorted result fixes the order of extraction and
 * of aapt's -S overlays. The optional jar rewrite runs last and uses none of the aapt output.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/** Android build steps for Maven, run as `java AndroidPrep.java …` after copy-dependencies put the AARs in <build>/aar/files.
 *  classes <build>: unzip every AAR's classes.jar (+ libs/*.jar) into <build>/classes.
 *  resources <basedir> <build> <app package> [<plugin jar> <out jar>]: unpack AAR res/, manifest, R.txt; patch aapt2-only
 *  XML; run aapt (framework-res.apk, API 29): app R.java, R.txt, resources.ap_; write each AAR's R.java (its R.txt symbols,
 *  app ids: as AGP); write Robolectric's test_config.properties; un-relocate a kotlin-compiler-embeddable plugin jar. */
public class AndroidPrep {
  /**
   * Only two argument shapes are accepted: classes with exactly one path, or resources with at
   * least basedir, build and package. Anything else fails with the usage text before any work is
   * done.
   */
  public static void main(String[] a) throws Exception {
    if (a.length == 2 && a[0].equals("classes")) classes(Paths.get(a[1]).toAbsolutePath());
    else if (a.length >= 4 && a[0].equals("resources")) resources(a);
    else throw new IllegalArgumentException("usage: classes <build> | resources <basedir> <build> <pkg> [<jar> <out>]");
  }

  /**
   * Only direct children of aar/files ending in .aar count, and a missing directory makes
   * Files.list throw. Sorting by path keeps every loop over AARs in the same order on every run.
   */
  static List<Path> aars(Path build) throws IOException {
    try (Stream<Path> s = Files.list(build.resolve("aar/files"))) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
  }

  /**
   * Extraction replaces existing files, so when two jars hold the same class name, the one
   * unzipped later wins, which follows the sorted AAR order.
   */
  static void classes(Path out) throws IOException {
    Path classes = out.resolve("classes");
    int n = 0;
    for (Path aar : aars(out))
      try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
        for (ZipEntry e; (e = in.getNextEntry()) != null; )
          if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
            // The inner ZipInputStream reads the outer stream's current entry and is not closed,
            // since closing it would close the AAR stream and end the loop. Each jar's MANIFEST.MF
            // is skipped because every jar has one at the same path.
            unzip(new ZipInputStream(in), classes, x -> !x.equals("META-INF/MANIFEST.MF"), aar); n++; }
      }
    System.out.println("AndroidPrep: " + n + " jars of " + aars(out).size() + " AARs unzipped into " + classes);
  }

  static void resources(String[] a) throws Exception {
    Path base = Paths.get(a[1]).toAbsolutePath(), out = Paths.get(a[2]).toAbsolutePath(), unpacked = out.resolve("aar/unpacked"),
        gen = out.resolve("generated-sources/aapt"), android = out.resolve("android"), apk = android.resolve("resources.ap_"),
        props = out.resolve("generated-test-resources/com/android/tools/test_config.properties"),
        manifest = base.resolve("src/main/AndroidManifest.xml"), assets = base.resolve("src/main/assets"),
        framework = Paths.get(System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk"));
    String appPackage = a[3];
    if (!Files.isRegularFile(framework)) throw new IllegalStateException(framework + " missing: apt-get install aapt android-framework-res");
    // Both generated trees are cleared so that resources and R classes from AARs no longer present
    // don't linger. The android directory is kept, and aapt's -f makes it overwrite the apk.
    deleteTree(unpacked); deleteTree(gen);
    for (Path d : List.of(gen, android, props.getParent())) Files.createDirectories(d);
    // -m makes aapt create package directories under -J. The app's res is the first -S, and aapt
    // gives the leftmost match precedence, so app values override the AARs'. --auto-add-overlay
    // lets the later -S directories add resources the app lacks.
    List<String> cmd = new ArrayList<>(List.of(System.getenv().getOrDefault("AAPT", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", manifest.toString(), "-I", framework.toString(), "-J", gen.toString(),
        "--output-text-symbols", android.toString(), "-F", apk.toString(), "-S", base.resolve("src/main/res").toString()));
    if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
    List<Path> libs = new ArrayList<>();
    for (Path aar : aars(out)) {
      Path dir = unpacked.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", "")), res = dir.resolve("res");
      unzip(aar, dir, n -> n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"));
      libs.add(dir);
      // An AAR without res still goes into libs, so its R.txt can still yield an R class; it just
      // adds no -S.
      if (!Files.isDirectory(res)) continue;
      try (Stream<Path> s = Files.walk(res)) { for (Path x : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) patch(x); }
      cmd.addAll(List.of("-S", res.toString()));
    }
    // aapt writes straight to this console. A nonzero exit fails with the full command so it can
    // be rerun by hand.
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

    Map<String, String[]> app = new HashMap<>();  // "type name" -> fields of the app's R.txt line
    // R.txt lines look like "int id foo 0x7f0b0001" or "int[] styleable Bar { 0x7f010001,
    // 0x7f010002 }". A limit of 4 keeps the whole array value in the last field, and lines that
    // don't split into 4 fields are ignored.
    for (String line : Files.readAllLines(android.resolve("R.txt"))) { String[] f = line.split(" ", 4); if (f.length == 4) app.put(f[1] + " " + f[2], f); }
    int written = 0, dropped = 0;
    for (Path lib : libs) {
      Path rtxt = lib.resolve("R.txt");
      // A library with a missing or empty R.txt has no symbols to map, so it gets no R class.
      if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
      Matcher m = Pattern.compile("<manifest[^>]*?package=\"([^\"]+)\"", Pattern.DOTALL).matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
      // A library without a package attribute is skipped. So is one with the app's package,
      // because aapt has already written that R.java.
      if (!m.find() || m.group(1).equals(appPackage)) continue;
      Path target = gen.resolve(m.group(1).replace('.', '/')).resolve("R.java");
      if (Files.exists(target)) continue;  // two AARs of one package: the first wins
      // The TreeMap orders the nested classes by resource type, so the generated file is the same
      // on every run.
      Map<String, StringBuilder> types = new TreeMap<>();
      for (String line : Files.readAllLines(rtxt)) {
        // Each library symbol is looked up by type and name in the app table, and the app's line
        // supplies the Java type, name and value. For example, a library line "int id foo
        // 0x7f010001" becomes a field holding whatever value the app's R.txt gives id foo.
        String[] f = line.split(" ", 4), v = f.length == 4 ? app.get(f[1] + " " + f[2]) : null;
        if (v == null) { dropped += f.length == 4 ? 1 : 0; continue; }  // not in the linked set: left out, as AGP does
        types.computeIfAbsent(v[1], k -> new StringBuilder()).append("    public static final " + v[0] + " " + v[2] + " = " + v[3] + ";\n");
      }
      StringBuilder sb = new StringBuilder("package " + m.group(1) + ";\n\npublic final class R {\n");
      types.forEach((t, body) -> sb.append("  public static final class " + t + " {\n").append(body).append("  }\n"));
      Files.createDirectories(target.getParent());
      Files.writeString(target, sb.append("}\n").toString());
      written++;
    }
    // Robolectric 4.18.1's DefaultManifestFactory reads just these keys (the app's own manifest: no merging)
    Files.writeString(props, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=" + appPackage + "\n");
    System.out.println("AndroidPrep: aapt linked " + libs.size() + " AARs; R of " + appPackage + " + " + written
        + " library packages (" + dropped + " library symbols not linked, left out)");
    // The un-relocation runs only when both the plugin jar and the output path are given; a lone
    // fifth argument is ignored.
    if (a.length >= 6) System.out.println("AndroidPrep: " + unshade(Paths.get(a[4]), Paths.get(a[5])) + " classes un-relocated into " + a[5]);
  }

  /**
   * ID_TAG matches only self-closing id tags. ATTR_TAG matches just the opening attr tag, and
   * FORMAT then strips a format attribute inside it.
   */
  static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>"), ATTR_TAG = Pattern.compile("<attr\\b[^>]*>"),
      FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");

  /** aapt2-only forms aapt v1 rejects: values {@code <id name=../>}; android: attrs re-declared with a format
   *  in a declare-styleable; elsewhere {@code @id/x} before any {@code @+id/x}. */
  static void patch(Path file) throws IOException {
    // For example, in a values directory <id name="foo"/> becomes <item type="id" name="foo"/>.
    // Elsewhere, turning @id/ into @+id/ declares the id if nothing else does and changes nothing
    // if it already exists. A file is written back only if it changed.
    String s = Files.readString(file), t;
    if (file.getParent().getFileName().toString().startsWith("values")) {
      t = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
      // quoteReplacement is needed because the matched tag text is itself the replacement and may
      // contain $ or a backslash.
      t = ATTR_TAG.matcher(t).replaceAll(r -> Matcher.quoteReplacement(r.group().contains("name=\"android:") ? FORMAT.matcher(r.group()).replaceAll("") : r.group()));
    } else t = s.replace("\"@id/", "\"@+id/");
    if (!t.equals(s)) Files.writeString(file, t);
  }

  /** Copies a jar, rewriting class-file constant-pool strings from the relocated to the plain names. */
  static int unshade(Path in, Path out) throws IOException {
    int changed = 0;
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(in)));
         ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(out)))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        // Every entry is copied, changed or not. fixed is compared by identity, because
        // unshadeClass returns the same array when nothing changed.
        byte[] data = zin.readAllBytes(), fixed = e.getName().endsWith(".class") ? unshadeClass(data) : data;
        if (fixed != data) changed++;
        // A fresh ZipEntry carries only the name, so the original times and sizes are dropped and
        // every entry is deflated again.
        zout.putNextEntry(new ZipEntry(e.getName())); zout.write(fixed);
      }
    }
    return changed;
  }

  /**
   * The constant pool is walked entry by entry because entries vary in length and have no offsets,
   * so every tag's size must be known. The count includes the unused slot 0, hence the loop starts
   * at 1.
   */
  static byte[] unshadeClass(byte[] c) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
    ByteArrayOutputStream bos = new ByteArrayOutputStream(c.length);
    DataOutputStream out = new DataOutputStream(bos);
    out.writeInt(in.readInt()); out.writeInt(in.readInt());  // magic, minor + major version
    int count = in.readUnsignedShort(); out.writeShort(count);
    boolean changed = false;
    for (int i = 1; i < count; i++) {
      int tag = in.readUnsignedByte(); out.writeByte(tag);
      switch (tag) {
        case 1: byte[] s = new byte[in.readUnsignedShort()]; in.readFully(s);  // Utf8; ISO-8859-1 maps bytes 1:1
          // Both the slash form and the dot form are rewritten, e.g.
          // org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes com/intellij/psi/PsiElement.
          // The new, shorter length is then written ahead of the bytes.
          String x = new String(s, StandardCharsets.ISO_8859_1), y = x.replace("org/jetbrains/kotlin/com/intellij/", "com/intellij/")
              .replace("org.jetbrains.kotlin.com.intellij.", "com.intellij.");
          changed |= !y.equals(x); s = y.getBytes(StandardCharsets.ISO_8859_1); out.writeShort(s.length); out.write(s); break;
        // Long and Double occupy two pool slots, so the index skips one.
        case 5: case 6: out.writeLong(in.readLong()); i++; break;
        // Class, String, MethodType, Module and Package hold one u2 index. Integer, Float, the
        // member refs, NameAndType and the dynamic entries hold four bytes, and MethodHandle holds
        // a kind byte plus an index.
        case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
        case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
        case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
        // An unknown tag stops the copy, since its size can't be known and everything after it
        // would be misread.
        default: throw new IOException("constant pool tag " + tag);
      }
    }
    // Returning the input array itself lets unshade count changes by identity and skips copying
    // the rest.
    if (!changed) return c;
    in.transferTo(out); out.flush();  // the rest refers to the pool by index only
    return bos.toByteArray();
  }

  interface NameFilter { boolean accept(String name); }
  /**
   * This overload opens the zip itself and closes it once extraction ends.
   */
  static void unzip(Path zip, Path dest, NameFilter filter) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) { unzip(in, dest, filter, zip); }
  }
  /** Extracts the entries of {@code in}, left open: it may be an entry of an outer zip. */
  static void unzip(ZipInputStream in, Path dest, NameFilter filter, Path origin) throws IOException {
    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
      // Normalizing and then checking the prefix rejects names like ../x that would land outside
      // dest. The check runs before the filter, so such an entry fails the whole extraction even
      // if it would have been skipped.
      Path t = dest.resolve(e.getName()).normalize();
      if (!t.startsWith(dest)) throw new IOException("bad entry " + e.getName() + " in " + origin);
      // Directory entries are not created themselves; the file copy creates any parents it needs.
      if (e.isDirectory() || !filter.accept(e.getName())) continue;
      // Files.copy reads the stream only to the end of the current entry, so the loop can go on to
      // the next one.
      Files.createDirectories(t.getParent()); Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
    }
  }
  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    // Reverse path order puts children before their parent directory, so each directory is empty
    // by the time it is deleted.
    try (Stream<Path> s = Files.walk(dir)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
  }
}
