/*
 * Keeps the resource ids that aapt v1 produces equal to those of a committed R.java, using four
 * commands chosen by the first argument. gen-public reads the committed ids and a first-pass
 * resource table, works out the attr swap, and writes public.xml plus a type map file of
 * "aapt=committed" lines. remap needs that map file: it rewrites the package's type name pool, its
 * type ids and every 0x7f reference inside resources.arsc and binary XML, then the hex literals of
 * generated R.java and R.txt. check compares the final table with the committed ids and with
 * R.type.name uses in sources, and ids collects @id names into a values file. All table reading
 * goes through readTable and readPool, which walk little-endian chunks by their stated sizes.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Pins resource ids for aapt v1 to the ids of a committed R.java.
 *
 * aapt v1 insists that type 0x01 of the package is "attr" ("First type is not attr!"), while an
 * aapt2-made R.java usually has attr elsewhere (e.g. 0x7f04) and another type (e.g. anim) at 0x01.
 * So ids are pinned through public.xml in "aapt space" (attr and that type swapped), and the
 * compiled resources (resources.arsc, binary XML) and the generated R.java files are then rewritten
 * with the inverse type permutation.
 *
 *   gen-public  <committed R.java> <pass1.ap_> <out values dir> <typemap file>
 *   remap       <in.ap_> <out.ap_> <typemap file> <generated sources dir>
 *   check       <committed R.java> <final.ap_> <source dirs...>   fails when a committed id that
 *               the sources use (R.type.name) is missing or has another number in the table
 *   ids         <out xml> <res or aar dirs...>   declare every @+id / @id name found in XML files
 *
 * Run as a single-file program: java ResIds.java ...
 */
public class ResIds {
    /**
     * Package byte of app resource ids; mapId leaves any id with another top byte unchanged, and
     * remapArsc rewrites only the package chunk with this id.
     */
    static final int PKG = 0x7f;

    public static void main(String[] a) throws Exception {
        // a[0] picks the command and the remaining arguments are positional paths; an unknown
        // command throws with its name.
        switch (a[0]) {
            case "gen-public" -> genPublic(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]), Path.of(a[4]));
            case "remap" -> remap(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]), Path.of(a[4]));
            case "check" -> check(Path.of(a[1]), Path.of(a[2]), Arrays.stream(a).skip(3).map(Path::of).toList());
            case "ids" -> ids(Path.of(a[1]), Arrays.stream(a).skip(2).map(Path::of).toList());
            default -> throw new IllegalArgumentException(a[0]);
        }
    }

    // ---------------------------------------------------------------- committed R.java

    /** type -> (field name -> id); styleable and int[] fields are skipped. */
    static Map<String, Map<String, Integer>> readRJava(Path p) throws IOException {
        // TreeMap keeps types and fields in name order, so public.xml and the reports come out in
        // a stable order.
        Map<String, Map<String, Integer>> r = new TreeMap<>();
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{");
        Pattern fld = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0[xX][0-9a-fA-F]+|\\d+)\\s*;");
        // cur carries the most recent class name across lines, so fields on later lines are filed
        // under it.
        String cur = null;
        for (String line : Files.readAllLines(p)) {
            Matcher m = cls.matcher(line);
            int from = 0;
            while (true) {
                // a line may hold a class header and fields (one-line classes)
                int ci = m.find(from) ? m.start() : -1;
                Matcher f = fld.matcher(line);
                int fi = f.find(from) ? f.start() : -1;
                if (ci < 0 && fi < 0) break;
                // Whichever match starts first on the rest of the line is handled, and from moves
                // past it; "public static final class id { public static final int a=0x7f080001;
                // }" yields class id first, then field a.
                if (ci >= 0 && (fi < 0 || ci < fi)) {
                    cur = m.group(1);
                    from = m.end();
                } else {
                    // Fields seen before any class header have no type and are dropped, as are
                    // fields of the outer R class.
                    if (cur != null && !cur.equals("R") && !cur.equals("styleable")) {
                        String v = f.group(2);
                        // Hex is parsed as a long and then cast, so values up to 0xffffffff keep
                        // their 32 bits; "0x7f040001" and decimal 2130968577 give the same id.
                        int id = v.startsWith("0x") || v.startsWith("0X") ? (int) Long.parseLong(v.substring(2), 16) : (int) Long.parseLong(v);
                        r.computeIfAbsent(cur, k -> new TreeMap<>()).put(f.group(1), id);
                    }
                    from = f.end();
                }
            }
        }
        return r;
    }

    /**
     * Turns a resource name into the field name R.java uses, e.g. "Theme.App" into "Theme_App", so
     * table names can be matched against committed fields.
     */
    static String sanitize(String resName) { return resName.replace('.', '_').replace(':', '_').replace('-', '_'); }

    // ---------------------------------------------------------------- arsc reading

    static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }
    /**
     * Both helpers return unsigned values by masking off the sign that getShort and get extend.
     */
    static int u16(ByteBuffer b, int o) { return b.getShort(o) & 0xffff; }
    static int u8(ByteBuffer b, int o) { return b.get(o) & 0xff; }

    /**
     * off is the start of a string pool chunk: header size at +2, string count at +8, flags at +16
     * and the start of string data, relative to the chunk, at +20; the table of per-string offsets
     * follows the header.
     */
    static List<String> readPool(ByteBuffer b, int off) {
        int count = b.getInt(off + 8);
        int flags = b.getInt(off + 16);
        int stringsStart = b.getInt(off + 20);
        int hs = u16(b, off + 2);
        boolean utf8 = (flags & 0x100) != 0;
        List<String> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each offset-table entry is relative to the start of the string data.
            int p = off + stringsStart + b.getInt(off + hs + 4 * i);
            if (utf8) {
                int n = u8(b, p); p += (n & 0x80) != 0 ? 2 : 1;       // utf16 length
                int len = u8(b, p);
                // A length byte with the top bit set takes two bytes: 0x81 0x20 gives (0x01 << 8)
                // | 0x20 = 288 bytes.
                if ((len & 0x80) != 0) { len = ((len & 0x7f) << 8) | u8(b, p + 1); p += 2; } else p += 1;
                byte[] s = new byte[len];
                b.get(p, s);
                out.add(new String(s, StandardCharsets.UTF_8));
            } else {
                int len = u16(b, p);
                // UTF-16 lengths use the same scheme in 16-bit units: 0x8001 0x0005 gives (1 <<
                // 16) | 5 = 65541 chars, and the characters start after the four length bytes.
                if ((len & 0x8000) != 0) { len = ((len & 0x7fff) << 16) | u16(b, p + 2); p += 4; } else p += 2;
                char[] c = new char[len];
                for (int k = 0; k < len; k++) c[k] = (char) u16(b, p + 2 * k);
                out.add(new String(c));
            }
        }
        return out;
    }

    /** "type/name" -> id for package 0x7f of a resources.arsc. */
    static Map<String, Integer> readTable(byte[] arsc) {
        ByteBuffer b = le(arsc);
        Map<String, Integer> res = new TreeMap<>();
        // The top-level header size at +2 gives where the first chunk begins; each chunk states
        // its own size at +4, which steps the walk and skips chunks of any other type.
        int hs = u16(b, 2);
        int o = hs;
        while (o < arsc.length) {
            int type = u16(b, o), size = b.getInt(o + 4);
            if (type == 0x0200) {
                int pkgId = b.getInt(o + 8);
                // The package header stores its type and key string pool offsets, relative to the
                // package chunk, at +268 and +276.
                int typeStrings = b.getInt(o + 268), keyStrings = b.getInt(o + 276);
                List<String> types = readPool(b, o + typeStrings), keys = readPool(b, o + keyStrings);
                int c = o + u16(b, o + 2);
                while (c < o + size) {
                    int ct = u16(b, c), cs = b.getInt(c + 4);
                    if (ct == 0x0201) {
                        // Type ids start at 1, so a type's name is pool entry tid - 1.
                        int tid = u8(b, c + 8);
                        // Only a plain array of 32-bit entry offsets is read; when either of the
                        // two low flag bits is set, the offsets use another layout and the run
                        // stops with an exception.
                        if ((u8(b, c + 9) & 0x3) != 0) throw new IllegalStateException("sparse/offset16 type chunk not supported");
                        int n = b.getInt(c + 12), entriesStart = b.getInt(c + 16), chs = u16(b, c + 2);
                        for (int e = 0; e < n; e++) {
                            int eo = b.getInt(c + chs + 4 * e);
                            // -1 means this configuration has no value for entry e; another
                            // configuration of the same type may still supply it.
                            if (eo == -1) continue;
                            int key = b.getInt(c + entriesStart + eo + 4);
                            // The id is built from package, type and entry index: package 0x7f,
                            // tid 4 and e 3 give 0x7f040003. Every configuration yields the same
                            // id for a name, so repeated puts only overwrite it with itself.
                            res.put(types.get(tid - 1) + "/" + keys.get(key), (pkgId << 24) | (tid << 16) | e);
                        }
                    }
                    c += cs;
                }
            }
            o += size;
        }
        return res;
    }

    /**
     * Reads one named entry of the zip fully into memory.
     */
    static byte[] readEntry(Path apk, String name) throws IOException {
        try (ZipFile z = new ZipFile(apk.toFile())) {
            ZipEntry e = z.getEntry(name);
            try (InputStream in = z.getInputStream(e)) { return in.readAllBytes(); }
        }
    }

    // ---------------------------------------------------------------- gen-public

    static void genPublic(Path rJava, Path pass1, Path valuesDir, Path typeMapFile) throws Exception {
        Map<String, Map<String, Integer>> committed = readRJava(rJava);
        Map<String, Integer> table = readTable(readEntry(pass1, "resources.arsc"));
        // (type, sanitized name) -> real name
        Map<String, String> realName = new HashMap<>();
        for (String k : table.keySet()) {
            int s = k.indexOf('/');
            // Keyed by sanitized name so that R.java field names find the table's real name;
            // "style/Theme_App" maps to "Theme.App", which public.xml must use.
            realName.put(k.substring(0, s) + "/" + sanitize(k.substring(s + 1)), k.substring(s + 1));
        }
        // committed type ids
        Map<String, Integer> typeId = new TreeMap<>();
        for (var t : committed.entrySet())
            for (int id : t.getValue().values()) {
                // Bits 16-23 of an id are its type byte, and every field of one class must share
                // it.
                Integer prev = typeId.put(t.getKey(), (id >> 16) & 0xff);
                if (prev != null && prev != ((id >> 16) & 0xff)) throw new IllegalStateException("type " + t.getKey() + " has two type ids");
            }
        // aapt v1 needs attr at 0x01: swap attr's committed type id with the type at 0x01
        Map<Integer, Integer> toAapt = new TreeMap<>(); // committed type id -> aapt type id
        // The swap happens only when a type other than attr holds type id 1; when attr already has
        // 1, or no type does, toAapt stays empty and both id spaces are the same.
        String atOne = typeId.entrySet().stream().filter(e -> e.getValue() == 1).map(Map.Entry::getKey).findFirst().orElse(null);
        if (atOne != null && !atOne.equals("attr")) {
            // Without committed attrs, attr gets the first unused id from 2 upward: with types at
            // 1, 2 and 3 it gets 4, so type 1 moves to 4.
            int a = typeId.containsKey("attr") ? typeId.get("attr")
                    : IntStream.range(2, 255).filter(i -> !typeId.containsValue(i)).findFirst().getAsInt();
            // A swap is its own inverse, so the same pairs serve both directions: with anim at 1
            // and attr at 4, toAapt is {1=4, 4=1}.
            toAapt.put(1, a);
            toAapt.put(a, 1);
        }
        Files.createDirectories(valuesDir);
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from the committed R.java; type ids in aapt v1 space -->\n<resources>\n");
        int pinned = 0, missing = 0;
        for (var t : committed.entrySet()) {
            for (var f : t.getValue().entrySet()) {
                String rn = realName.get(t.getKey() + "/" + f.getKey());
                if (rn == null) {
                    System.err.println("ResIds: not in the resources, not pinned: " + t.getKey() + "/" + f.getKey());
                    missing++;
                    continue;
                }
                int id = f.getValue();
                int tt = (id >> 16) & 0xff;
                // Keeps package and entry bits and replaces only the type byte: with toAapt {1=4,
                // 4=1}, committed anim 0x7f010002 is pinned as 0x7f040002.
                int aid = (id & 0xff00ffff) | (toAapt.getOrDefault(tt, tt) << 16);
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t.getKey(), rn, aid));
                pinned++;
            }
        }
        pub.append("</resources>\n");
        Files.writeString(valuesDir.resolve("public.xml"), pub);
        StringBuilder tm = new StringBuilder();
        // For the swap above this writes "4=1" and "1=4", which typeMap reads back for remap.
        toAapt.forEach((c, aa) -> tm.append(aa).append('=').append(c).append('\n')); // aapt id -> committed id
        Files.writeString(typeMapFile, tm);
        System.out.println("ResIds: pinned " + pinned + " ids, " + missing + " committed ids have no resource; type map (aapt=final) " + tm.toString().replace('\n', ' '));
    }

    // ---------------------------------------------------------------- remap

    static int[] typeMap(Path f) throws IOException {
        // Starts as the identity, so type ids absent from the file map to themselves; each "a=c"
        // line sends aapt type a to committed type c.
        int[] m = new int[256];
        for (int i = 0; i < 256; i++) m[i] = i;
        for (String l : Files.readAllLines(f)) {
            if (l.isBlank()) continue;
            String[] kv = l.trim().split("=");
            m[Integer.parseInt(kv[0])] = Integer.parseInt(kv[1]);
        }
        return m;
    }

    static int mapId(int[] m, int id) {
        // The unsigned shift keeps ids with the top bit set from turning negative; framework ids
        // such as 0x01010000 pass through unchanged.
        if ((id >>> 24) != PKG) return id;
        int t = (id >> 16) & 0xff;
        // With m {1=4, 4=1}, 0x7f010003 becomes 0x7f040003 and the entry bits are kept.
        return (id & 0xff00ffff) | (m[t] << 16);
    }

    static void mapValue(ByteBuffer b, int v, int[] m) { // v = offset of Res_value
        // v points at a Res_value, with its data type byte at +3 and 32-bit data at +4; only the
        // four listed data types have their data passed through mapId, and all other values keep
        // their bytes.
        int dt = u8(b, v + 3);
        if (dt == 0x01 || dt == 0x02 || dt == 0x07 || dt == 0x08) b.putInt(v + 4, mapId(m, b.getInt(v + 4)));
    }

    static void remapArsc(byte[] arsc, int[] m) {
        ByteBuffer b = le(arsc);
        int o = u16(b, 2);
        while (o < arsc.length) {
            int type = u16(b, o), size = b.getInt(o + 4);
            if (type == 0x0200 && b.getInt(o + 8) == PKG) {
                // permute the type name pool: new index m[t]-1 gets the old name of t
                int ts = o + b.getInt(o + 268);
                // The offsets are copied first, so writing the permuted table never reads a slot
                // that was already overwritten.
                int count = b.getInt(ts + 8), ths = u16(b, ts + 2);
                int[] offs = new int[count];
                for (int i = 0; i < count; i++) offs[i] = b.getInt(ts + ths + 4 * i);
                for (int t = 1; t <= count; t++) {
                    // Throws when the map sends a type past the end of the pool, since that slot
                    // has no name to take.
                    if (m[t] > count) throw new IllegalStateException("type id " + m[t] + " beyond type pool");
                    // With m {1=4, 4=1}, slot 3 gets type 1's old name and slot 0 gets type 4's
                    // old name, so each name follows its id.
                    b.putInt(ts + ths + 4 * (m[t] - 1), offs[t - 1]);
                }
                b.putInt(ts + 16, b.getInt(ts + 16) & ~1); // no longer sorted
                int c = o + u16(b, o + 2);
                while (c < o + size) {
                    int ct = u16(b, c), cs = b.getInt(c + 4);
                    // Both chunk kinds carry a type id byte at +8; rewriting it moves their
                    // entries to the permuted type, whose name was just placed at that index.
                    if (ct == 0x0202 || ct == 0x0201) b.put(c + 8, (byte) m[u8(b, c + 8)]);
                    if (ct == 0x0201) {
                        int n = b.getInt(c + 12), entriesStart = b.getInt(c + 16), chs = u16(b, c + 2);
                        for (int e = 0; e < n; e++) {
                            int eo = b.getInt(c + chs + 4 * e);
                            if (eo == -1) continue;
                            int en = c + entriesStart + eo;
                            int esize = u16(b, en), eflags = u16(b, en + 2);
                            // Flag bit 1 marks a map entry: a parent reference at +8, an item
                            // count at +12, and 12-byte items after the entry header, each an attr
                            // id followed by a Res_value. Any other entry has a single Res_value
                            // right after its header.
                            if ((eflags & 1) != 0) {
                                b.putInt(en + 8, mapId(m, b.getInt(en + 8)));       // parent
                                int cnt = b.getInt(en + 12);
                                for (int k = 0; k < cnt; k++) {
                                    int mp = en + esize + 12 * k;
                                    b.putInt(mp, mapId(m, b.getInt(mp)));         // attr key
                                    mapValue(b, mp + 4, m);
                                }
                            } else {
                                mapValue(b, en + esize, m);
                            }
                        }
                    }
                    c += cs;
                }
            }
            o += size;
        }
    }

    static boolean isBinaryXml(byte[] x) {
        // Accepts only data whose first chunk reads, as little-endian 16-bit words, as type 3 with
        // an 8-byte header; plain-text XML fails this test and is copied unchanged.
        return x.length > 8 && x[0] == 3 && x[1] == 0 && x[2] == 8 && x[3] == 0;
    }

    static void remapXml(byte[] x, int[] m) {
        ByteBuffer b = le(x);
        // Skips the 8-byte file header that isBinaryXml checked and walks the chunks inside by
        // their sizes.
        int o = 8;
        while (o < x.length) {
            int ct = u16(b, o), hs = u16(b, o + 2), cs = b.getInt(o + 4);
            if (ct == 0x0180) {
                // Every 32-bit word in this chunk's body is treated as an id and passed through
                // mapId.
                for (int p = o + hs; p < o + cs; p += 4) b.putInt(p, mapId(m, b.getInt(p)));
            } else if (ct == 0x0102) {
                int ext = o + hs;
                // The extension gives the attribute array's start relative to itself, each
                // attribute's size and the attribute count; each attribute's Res_value sits 12
                // bytes in.
                int aStart = u16(b, ext + 8), aSize = u16(b, ext + 10), aCount = u16(b, ext + 12);
                for (int i = 0; i < aCount; i++) mapValue(b, ext + aStart + i * aSize + 12, m);
            } else if (ct == 0x0104) {
                // This chunk holds a single Res_value 4 bytes past its header.
                mapValue(b, o + hs + 4, m);
            }
            o += cs;
        }
    }

    static void remap(Path in, Path out, Path typeMapFile, Path genDir) throws Exception {
        int[] m = typeMap(typeMapFile);
        // With an identity map, entries are copied without parsing, and the R file pass rewrites
        // each literal to itself.
        boolean identity = IntStream.range(0, 256).allMatch(i -> m[i] == i);
        // Writing to a sibling temp file and moving it over out afterwards means out is replaced
        // only once the whole zip has been written.
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
        try (ZipFile z = new ZipFile(in.toFile());
             ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(z.entries())) {
                byte[] d;
                // remapArsc and remapXml wrap this same array, so their edits land in d directly.
                try (InputStream is = z.getInputStream(e)) { d = is.readAllBytes(); }
                if (!identity) {
                    // Only resources.arsc and binary .xml entries hold ids; every other entry
                    // keeps its bytes.
                    if (e.getName().equals("resources.arsc")) remapArsc(d, m);
                    else if (e.getName().endsWith(".xml") && isBinaryXml(d)) remapXml(d, m);
                }
                ZipEntry ne = new ZipEntry(e.getName());
                // ZipOutputStream needs the size and CRC in advance for STORED entries; all other
                // entries get its default compression.
                if (e.getMethod() == ZipEntry.STORED) {
                    ne.setMethod(ZipEntry.STORED);
                    ne.setSize(d.length);
                    CRC32 crc = new CRC32();
                    crc.update(d);
                    ne.setCrc(crc.getValue());
                }
                zo.putNextEntry(ne);
                zo.write(d);
                zo.closeEntry();
            }
        }
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        // generated R.java / R.txt: rewrite 0x7fTTEEEE literals
        Pattern hex = Pattern.compile("0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})");
        List<Path> files;
        try (Stream<Path> s = Files.walk(genDir)) {
            // Every file under genDir whose path ends in R.java or R.txt is rewritten in place.
            files = s.filter(p -> p.toString().endsWith("R.java") || p.toString().endsWith("R.txt")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String src = Files.readString(f);
            Matcher mm = hex.matcher(src);
            // The type byte goes through m and is written in lowercase hex, while the four entry
            // digits are kept; with m {1=4, 4=1}, 0x7f010005 becomes 0x7f040005.
            StringBuilder sb = new StringBuilder();
            while (mm.find()) mm.appendReplacement(sb, String.format("0x7f%02x%s", m[Integer.parseInt(mm.group(1), 16)], mm.group(2)));
            mm.appendTail(sb);
            Files.writeString(f, sb);
        }
        System.out.println("ResIds: remapped " + in + " -> " + out + " and " + files.size() + " R files");
    }

    // ---------------------------------------------------------------- check

    static void check(Path rJava, Path apk, List<Path> sourceDirs) throws Exception {
        Map<String, Map<String, Integer>> committed = readRJava(rJava);
        Map<String, Integer> table = readTable(readEntry(apk, "resources.arsc"));
        Map<String, Integer> bySan = new HashMap<>();
        // Keyed by sanitized name so that committed field names find their ids in the table.
        table.forEach((k, v) -> { int s = k.indexOf('/'); bySan.put(k.substring(0, s) + "/" + sanitize(k.substring(s + 1)), v); });
        Map<Integer, String> byId = new HashMap<>();
        // Two table names that share one id stop the check outright.
        for (var e : table.entrySet()) {
            String prev = byId.put(e.getValue(), e.getKey());
            if (prev != null) throw new IllegalStateException("id collision " + prev + " / " + e.getKey());
        }
        int ok = 0, bad = 0;
        for (var t : committed.entrySet())
            for (var f : t.getValue().entrySet()) {
                Integer id = bySan.get(t.getKey() + "/" + f.getKey());
                // Committed ids with no resource are skipped here; the source scan below reports
                // those that are still used.
                if (id == null) continue;
                if (id.intValue() == f.getValue()) ok++;
                else { bad++; System.err.printf("ResIds: MISMATCH %s/%s committed 0x%08x table 0x%08x%n", t.getKey(), f.getKey(), f.getValue(), id); }
            }
        // The lookbehind skips qualified uses such as android.R.attr.x and identifiers that end in
        // R, so only a bare R.type.name counts.
        Pattern use = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
        for (Path d : sourceDirs) {
            List<Path> sources;
            try (Stream<Path> st = Files.walk(d)) {
                sources = st.filter(x -> (x.toString().endsWith(".kt") || x.toString().endsWith(".java")) && !x.equals(rJava)).toList();
            }
            for (Path f : sources) {
                Matcher m = use.matcher(Files.readString(f));
                while (m.find()) {
                    Map<String, Integer> type = committed.get(m.group(1));
                    // A use counts as missing only when the committed R.java has the field and the
                    // table lacks it; names the committed R.java doesn't know are ignored.
                    if (type != null && type.containsKey(m.group(2)) && !bySan.containsKey(m.group(1) + "/" + m.group(2))) {
                        bad++;
                        System.err.println("ResIds: MISSING " + m.group(1) + "/" + m.group(2) + " used in " + f);
                    }
                }
            }
        }
        System.out.println("ResIds: check " + ok + " committed ids match the resource table, " + bad + " mismatches, " + table.size() + " resources");
        // A nonzero exit makes the calling build step fail on any mismatch or missing id.
        if (bad > 0) System.exit(1);
    }

    // ---------------------------------------------------------------- ids

    static void ids(Path out, List<Path> dirs) throws IOException {
        // Matches both @id/ and @+id/ references, and names may contain dots: "@+id/btn.ok" yields
        // "btn.ok".
        Pattern p = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
        // The TreeSet removes duplicates across files and sorts the output.
        TreeSet<String> names = new TreeSet<>();
        for (Path d : dirs) {
            try (Stream<Path> s = Files.walk(d)) {
                // Only XML files whose path contains a /res/ directory are scanned.
                for (Path f : s.filter(x -> x.toString().endsWith(".xml") && x.toString().contains("/res/")).toList()) {
                    Matcher m = p.matcher(Files.readString(f));
                    while (m.find()) names.add(m.group(1));
                }
            }
        }
        Files.createDirectories(out.getParent());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String n : names) sb.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
        Files.writeString(out, sb.append("</resources>\n"));
        System.out.println("ResIds: declared " + names.size() + " ids in " + out);
    }
}
