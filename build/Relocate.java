/*
 * Copies a jar into a folder, entry by entry: it skips folders and anything under META-INF/,
 * rewrites each .class file so type names that start with FROM start with TO instead, and copies
 * every other file byte for byte. Each entry is read fully into memory and then written under DIR
 * at its own entry path.
 */
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/** Copies the classes of a jar into a folder, renaming one package prefix: Relocate JAR DIR FROM TO. */
public class Relocate {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[1]);
        String from = args[2], to = args[3];
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // ASM passes names in internal form with slashes, so FROM and TO are given that
                // way and compared as plain text; with FROM a/b/ and TO x/y/, the name a/b/C
                // becomes x/y/C.
                return name.startsWith(from) ? to + name.substring(from.length()) : name;
            }
        };
        try (ZipFile jar = new ZipFile(args[0])) {
            for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                byte[] bytes;
                try (InputStream in = jar.getInputStream(entry)) {
                    bytes = in.readAllBytes();
                }
                if (entry.getName().endsWith(".class")) {
                    // With flags 0 the writer recomputes nothing; stack sizes and frames come
                    // unchanged from the class that was read.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                Path target = out.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                Files.write(target, bytes);
            }
        }
    }
}
