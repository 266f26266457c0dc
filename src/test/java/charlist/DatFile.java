package charlist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Character files in the layout that fileProcess decodes, written from known bytes. */
class DatFile {

    /** A 768-byte file with the name, the account in the first slot, the level and field 3. */
    static byte[] character(String name, String account, int level) {
        byte[] bytes = new byte[768];
        put(bytes, 16, name);
        put(bytes, 720, account);
        bytes[200] = (byte) level;
        bytes[484] = 3;
        return bytes;
    }

    static void put(byte[] bytes, int offset, String text) {
        byte[] chars = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(chars, 0, bytes, offset, chars.length);
    }

    /** Little endian, as the file stores its numbers. */
    static void put(byte[] bytes, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            bytes[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }
}
