/*
 * Builds a translation catalog from a RealLive game directory and writes translated scenario bytes
 * back. catalog checks the root, reads SEEN.TXT, Gameexe.ini and any loose seenNNNN.txt files,
 * parses each scene through RealLiveScenario and RealLiveParser, and emits one entry per non-blank
 * text slot with a SHA-256 id. render takes one file's bytes, that file's entries and a map from
 * id to translated text, checks every slot against a fresh parse, rewrites the affected scenes
 * and, for the archive, re-splices the records and patches the table of contents. Monitor.check
 * runs between steps, so a caller can abort long work by throwing from it.
 */
package org.ralbebex.translation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RealLiveTranslations {
    public static final String PROFILE = "reallive-10002-typed-static-utf8-v1";
    /**
     * The table of contents holds 10000 scenes at 8 bytes each (offset, then length), so 10000 × 8
     * = 80000 bytes precede any scene data.
     */
    static final int TOC = 80000;
    /**
     * The same 32 MiB cap covers each file, the summed input, and the translated archive; decoded
     * code may reach twice this.
     */
    static final int MAX_INPUT = 32 * 1024 * 1024;
    public interface Monitor { void check() throws IOException; }
    /**
     * Copied verbatim as the single item of the catalog's warnings list.
     */
    static final String WARNING =
        "Limited compiler10002 typed bytecode, ASCII original or explicit UTF8 metadata4; " +
        "ASCII Gameexe.ini, no read/name/debug tables, no secondary XOR. " +
        "Only whitelisted static instructions, quoted text/choices and validated jumps. " +
        "Translated scenarios use metadata4 UTF8; choices receive one trailing ASCII space for the native tokenizer. " +
        "No imported code execution, mobile translation UI or arbitrary-game compatibility. " +
        "Existing save compatibility requires per-game testing.";
    public static Map<String,Object> catalog(File root, String projectId, Monitor monitor) throws Exception {
        safe(root);
        if(!root.isDirectory()) throw new IOException("RealLive game root missing");
        File[] children=root.listFiles();
        // listFiles returns null on an I/O error, which is treated like an over-limit directory.
        if(children==null||children.length>20000) throw new IOException("RealLive root entry limit");
        TreeMap<String,File> files=new TreeMap<>();
        for(File child:children){ monitor.check(); safe(child); String name=KagTranslations.pathCase(child.getName(),false);
            // put runs before the isFile test, so two children that fold to the same relevant key
            // fail, as does a relevant name that is a directory; irrelevant names are never
            // stored.
            if(relevant(name)&&(files.put(name,child)!=null||!child.isFile())) throw new IOException("Ambiguous/non-file RealLive input"); }
        if(!files.containsKey("seen.txt")||!files.containsKey("gameexe.ini")) throw new IOException("缺少SEEN.TXT或Gameexe.ini");
        // Lookup is case-folded, but the archive and ini must still carry these exact spellings.
        if(!files.get("seen.txt").getName().equals("SEEN.TXT")||!files.get("gameexe.ini").getName().equals("Gameexe.ini")) throw new IOException("RealLive翻译要求标准SEEN.TXT和Gameexe.ini文件名");
        LinkedHashMap<String,byte[]> raw=new LinkedHashMap<>();
        List<String> names=new ArrayList<>(Arrays.asList("seen.txt","gameexe.ini"));
        // The TreeMap yields the loose scenes in sorted order after the two fixed names; this
        // order drives reading, the size total and the digests map.
        for(String name:files.keySet()) if(!names.contains(name)) names.add(name);
        long total=0;
        // The total is checked after each file, so reading stops as soon as the combined size
        // passes 32 MiB.
        for(String name:names){ byte[] value=read(files.get(name),monitor); total+=value.length; if(total>MAX_INPUT) throw new IOException("RealLive aggregate input over32MiB"); raw.put(name,value); }
        // A negative Java byte has its high bit set, so any non-ASCII byte is rejected.
        for(byte value:raw.get("gameexe.ini")) if(value<0) throw new IOException("RealLive有限翻译要求ASCII Gameexe.ini");
        TreeMap<Integer,byte[]> scenes=new TreeMap<>(); HashMap<Integer,String> scenePaths=new HashMap<>();
        for(Record record:records(raw.get("seen.txt"),monitor)){ scenes.put(record.scene,Arrays.copyOfRange(raw.get("seen.txt"),record.start,record.end)); scenePaths.put(record.scene,"SEEN.TXT"); }
        // For example, seen0042.txt gives substring "0042" and scene 42. A loose file overwrites
        // the archive copy of the same scene, because it is put after the archive records.
        for(String name:names) if(!name.equals("seen.txt")&&!name.equals("gameexe.ini")){int scene=Integer.parseInt(name.substring(4,8)); scenes.put(scene,raw.get(name)); scenePaths.put(scene,files.get(name).getName());}
        LinkedHashMap<String,String> digests=new LinkedHashMap<>();
        for(String name:names) digests.put(files.get(name).getName(),digest(raw.get(name)));
        ArrayList<Object> entries=new ArrayList<>(); long decoded=0;
        // The 32-bit field at offset 36 of each scene is summed before parsing and counted against
        // the 64 MiB decoded limit.
        for(Map.Entry<Integer,byte[]> entry:scenes.entrySet()){ monitor.check(); int scene=entry.getKey(); byte[] value=entry.getValue(); decoded+=u32(value,36); if(decoded>MAX_INPUT*2L) throw new IOException("RealLive decoded code over64MiB");
            RealLiveScenario.Read read=RealLiveScenario.read(value,monitor::check); String filename=scenePaths.get(scene);
            // NUL separators keep the fields apart; the same text at another start or in another
            // file gets a different id, and blank slots get no entry.
            for(RealLiveParser.Slot slot:read.parsed.slots) if(!blank(slot.source)) { String id=digest((filename+'\0'+scene+'\0'+slot.start+'\0'+slot.source).getBytes(StandardCharsets.UTF_8));
                // The limit is checked after adding, so the 50001st entry is the one that fails.
                entries.add(map("file",filename,"scene",(long)scene,"start",(long)slot.start,"end",(long)slot.end,"kind",slot.kind,"source",slot.source,"id",id,"translation","")); if(entries.size()>50000) throw new IOException("RealLive aggregate entry limit"); } }
        return map("schema","ralbebex-translation-v1","engine","reallive","profile",PROFILE,"files",digests,"entries",entries,"warnings",Arrays.asList(WARNING),"project_id",projectId);
    }
    /**
     * raw is one file: either SEEN.TXT or a single loose scene. Entries are matched by scene and
     * start, and translations by id. An empty entry list returns an unchanged copy.
     */
    public static byte[] render(byte[] raw,List<Object> entries,Map<String,String> translations,Monitor monitor) throws Exception {
        if(entries.isEmpty()) return raw.clone(); TreeMap<Integer,List<Object>> grouped=new TreeMap<>();
        // Scenes above 9999 have no table slot.
        for(Object object:entries){ int scene=number(asObject(object).get("scene")); if(scene>9999) throw new IOException("RealLive scene outside profile"); grouped.computeIfAbsent(scene,x->new ArrayList<>()).add(object); }
        // Only the first entry's file decides the path. A loose file must carry exactly one scene,
        // and raw is then parsed directly as that scenario.
        if(!KagTranslations.pathCase(asString(asObject(entries.get(0)).get("file")),false).equals("seen.txt")){ if(grouped.size()!=1) throw new IOException("Ambiguous loose scene"); return scenario(raw,entries,translations,monitor); }
        // The original table is copied first and patched at the end. Scenes that are not rewritten
        // keep their old slot values apart from the new offsets.
        List<Record> records=records(raw,monitor); ByteArrayOutputStream out=new ByteArrayOutputStream(); int cursor=TOC; out.write(raw,0,TOC); HashMap<Integer,int[]> written=new HashMap<>();
        // Records come sorted by start, so bytes between records (cursor up to start) are copied
        // unchanged. remove makes each translated scene apply once and leaves any unmatched scene
        // behind.
        for(Record record:records){ monitor.check(); byte[] value=Arrays.copyOfRange(raw,record.start,record.end); if(grouped.containsKey(record.scene)) value=scenario(value,grouped.remove(record.scene),translations,monitor);
            // The size sum is widened to long before comparing, so it cannot overflow. The new
            // offset and length are recorded before the scene bytes are written.
            if((long)out.size()+record.start-cursor+value.length>MAX_INPUT) throw new IOException("Translated archive over32MiB"); out.write(raw,cursor,record.start-cursor); written.put(record.scene,new int[]{out.size(),value.length}); out.write(value); cursor=record.end; }
        // A scene left in grouped has no record in this archive. Bytes after the last record are
        // kept.
        if(!grouped.isEmpty()) throw new IOException("Translated archive scene missing"); if((long)out.size()+raw.length-cursor>MAX_INPUT) throw new IOException("Translated archive over32MiB"); out.write(raw,cursor,raw.length-cursor);
        // patch the table of contents: offset and length per scene, 8 bytes each
        byte[] output=out.toByteArray(); for(Map.Entry<Integer,int[]> entry:written.entrySet()){ put(output,entry.getKey()*8,entry.getValue()[0]); put(output,entry.getKey()*8+4,entry.getValue()[1]); }
        return output;
    }
    /**
     * Slots are indexed by start offset. An entry must match a slot exactly in end, kind and
     * source, with no repeated start; any mismatch means the catalog came from other bytes. An
     * entry with no translation, or a blank one, leaves its slot unchanged.
     */
    private static byte[] scenario(byte[] raw,List<Object> entries,Map<String,String> translations,Monitor monitor) throws Exception {
        RealLiveScenario.Read read=RealLiveScenario.read(raw,monitor::check); HashMap<Integer,RealLiveParser.Slot> slots=new HashMap<>(); for(RealLiveParser.Slot slot:read.parsed.slots) slots.put(slot.start,slot);
        LinkedHashMap<Integer,String> replacements=new LinkedHashMap<>(); HashSet<Integer> starts=new HashSet<>();
        for(Object object:entries){ monitor.check(); Map<String,Object> entry=asObject(object); int start=number(entry.get("start")); RealLiveParser.Slot slot=slots.get(start); if(slot==null||slot.end!=number(entry.get("end"))||!slot.kind.equals(entry.get("kind"))||!slot.source.equals(entry.get("source"))||!starts.add(start)) throw new IOException("RealLive source slot changed"); String value=translations.get(asString(entry.get("id"))); if(value!=null){ String clean=validateText(entry,value); if(clean!=null) replacements.put(start,clean);} }
        return RealLiveScenario.rewrite(raw,replacements,monitor::check);
    }
    /**
     * Returns null for blank text, which keeps the source. Otherwise the text must pass
     * RealLiveParser.plain, and a choice may use at most 2047 UTF-8 bytes; by operator precedence
     * the length test applies only to choices.
     */
    public static String validateText(Map<String,Object> entry,Object value) throws Exception {
        String text=asString(value); if(!RealLiveParser.plain(text)||entry.get("kind").equals("choice")&&text.getBytes(StandardCharsets.UTF_8).length>2047) throw new IOException("RealLive译文不能含动态标记、转义、控制字符或超限文本"); return blank(text)?null:text;
    }
    /**
     * For example, "seen0042.txt" has length 12 and digits at indices 4 to 7; all other names are
     * ignored.
     */
    private static boolean relevant(String name){ return name.equals("seen.txt")||name.equals("gameexe.ini")||(name.length()==12&&name.startsWith("seen")&&name.endsWith(".txt")&&name.substring(4,8).chars().allMatch(c->'0'<=c&&c<='9')); }
    private static List<Record> records(byte[] raw,Monitor monitor) throws Exception {
        if(raw.length<TOC||raw.length>MAX_INPUT) throw new IOException("RealLive archive size outside profile"); ArrayList<Record> records=new ArrayList<>();
        // Scene n reads offsets n*8 and n*8+4. A zero start marks an absent scene and needs a zero
        // length. A present record must start after the table, be at least 464 bytes, and end
        // within the file.
        for(int scene=0;scene<10000;scene++){ monitor.check(); int position=scene*8,start=u32(raw,position),length=u32(raw,position+4); if(start==0){ if(length!=0) throw new IOException("Nonempty absent RealLive record"); continue; } if(start<TOC||length<RealLiveScenario.HEADER||start>raw.length||(long)start+length>raw.length) throw new IOException("RealLive archive record outside bounds"); records.add(new Record(start,start+length,scene)); }
        // After sorting by start, each record must begin at or after the previous end, so no two
        // scenes share bytes.
        if(records.isEmpty()) throw new IOException("Empty RealLive archive"); records.sort(Comparator.comparingInt(a->a.start)); int cursor=TOC; for(Record record:records){ if(record.start<cursor) throw new IOException("Overlapping/aliased RealLive records"); cursor=record.end; } return records;
    }
    /**
     * The length is checked before opening, and the stream read enforces the limit again in case
     * the file grows.
     */
    private static byte[] read(File file,Monitor monitor) throws Exception { safe(file); if(!file.isFile()||file.length()>MAX_INPUT) throw new IOException("RealLive input missing/over32MiB"); try(InputStream input=new FileInputStream(file)){ return read(input,MAX_INPUT,monitor); } }
    /**
     * A read of zero bytes counts as no progress. A read that would push the total past limit
     * fails before it is appended.
     */
    private static byte[] read(InputStream input,int limit,Monitor monitor) throws IOException { ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buffer=new byte[65536]; int count; while((count=input.read(buffer))!=-1){ monitor.check(); if(count==0||count>limit-out.size()) throw new IOException("Translation input exceeds its limit or made no progress"); out.write(buffer,0,count); } return out.toByteArray(); }
    /**
     * Rejects a path whose absolute form differs from its normalized form (for example one
     * containing ..) or from its canonical form, and any symbolic link on the path or its
     * ancestors.
     */
    private static void safe(File root) throws IOException { File absolute=root.getAbsoluteFile(); File normal=absolute.toPath().normalize().toFile(); if(!normal.equals(absolute)||!absolute.getCanonicalFile().equals(absolute)) throw new IOException("Translation paths cannot contain links or traversal"); for(File node=absolute;node!=null;node=node.getParentFile()) if(Files.isSymbolicLink(node.toPath())) throw new IOException("Translation paths cannot contain links"); }
    private static boolean blank(String text){ for(int i=0;i<text.length();i++) if(!isWhitespace(text.charAt(i))) return false; return true; }
    /**
     * ASCII whitespace controls 9–13 and 0x1c–0x20, plus NEL, no-break space and the Unicode space
     * separators, including the ideographic space.
     */
    private static boolean isWhitespace(char value){ return value>=9&&value<=0x0d||value>=0x1c&&value<=0x20||value==0x85||value==0xa0||value==0x1680||value>=0x2000&&value<=0x200a||value==0x2028||value==0x2029||value==0x202f||value==0x205f||value==0x3000; }
    /**
     * Lowercase hex with two digits per byte: 64 characters for SHA-256.
     */
    private static String digest(byte[] raw) throws Exception { byte[] hash=MessageDigest.getInstance("SHA-256").digest(raw); StringBuilder out=new StringBuilder(hash.length*2); for(byte item:hash){ out.append(Character.forDigit(item>>>4&15,16)); out.append(Character.forDigit(item&15,16)); } return out.toString(); }
    /**
     * Little-endian and unsigned; for example bytes 0x80 0x38 0x01 0x00 give 0x13880 = 80000.
     * Values above Integer.MAX_VALUE fail rather than wrapping negative.
     */
    private static int u32(byte[] raw,int position) throws IOException { if(position<0||position>raw.length-4) throw new IOException("Truncated RealLive archive integer"); long value=(raw[position]&255L)|(raw[position+1]&255L)<<8|(raw[position+2]&255L)<<16|(raw[position+3]&255L)<<24; if(value>Integer.MAX_VALUE) throw new IOException("RealLive integer outside input bounds"); return(int)value; }
    /**
     * Only a boxed Long is accepted; an Integer or Double with the same value fails.
     */
    private static int number(Object object) throws IOException { if(!(object instanceof Long)) throw new IOException("RealLive number outside profile"); long value=(Long)object; if(value<0||value>Integer.MAX_VALUE) throw new IOException("RealLive number outside profile"); return(int)value; }
    /**
     * Writes little-endian, the inverse of u32.
     */
    private static void put(byte[] output,int position,int value){ for(int i=0;i<4;i++) output[position+i]=(byte)(value>>>(i*8)); }
    private static Map<String,Object> asObject(Object object) throws IOException { if(!(object instanceof Map)) throw new IOException("Translation catalog must be an object"); return(Map<String,Object>)object; }
    private static List<Object> asArray(Object object) throws IOException { if(!(object instanceof List)) throw new IOException("Translation entries must be an array"); return(List<Object>)object; }
    private static String asString(Object object) throws IOException { if(!(object instanceof String)) throw new IOException("Translation field must be a string"); return(String)object; }
    /**
     * Takes alternating key and value arguments and keeps insertion order, which fixes the key
     * order of each catalog object.
     */
    private static Map<String,Object> map(Object... values){ LinkedHashMap<String,Object> out=new LinkedHashMap<>(); for(int i=0;i<values.length;i+=2) out.put((String)values[i],values[i+1]); return out; }
    /**
     * start is inclusive, end exclusive, and scene is the table index 0–9999.
     */
    private static final class Record { final int start,end,scene; Record(int start,int end,int scene){this.start=start;this.end=end;this.scene=scene;} }
}
