/*
 * Reads up to the first 189 bytes of a file and checks them against the container signatures
 * listed in isPlayableVideo. Any signature matches as long as enough bytes were read for it. A
 * short or unreadable file fails each check whose length requirement it cannot meet.
 */
package media;

import com.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** 按文件开头的容器标识判断是否为可播放的视频 */
public final class VideoFiles {

    private VideoFiles() {
    }

    public static boolean isPlayableVideo(File file) {
        // 189 bytes make index 188 available for the check at bytes 0 and 188.
        byte[] b = new byte[189];
        int n = readHead(file, b);
        return (n >= 8 && ascii(b, 4, "ftyp"))                          // mp4 / 3gp / mov
                || (n >= 4 && (b[0] & 0xff) == 0x1A && (b[1] & 0xff) == 0x45
                        && (b[2] & 0xff) == 0xDF && (b[3] & 0xff) == 0xA3)   // mkv / webm
                || (n >= 12 && ascii(b, 0, "RIFF") && ascii(b, 8, "AVI "))  // avi
                || (n >= 189 && b[0] == 0x47 && b[188] == 0x47)             // mpeg-ts
                || (n >= 3 && ascii(b, 0, "FLV"));                          // flv
    }

    private static boolean ascii(byte[] b, int offset, String s) {
        // ISO-8859-1 maps each byte to exactly one char, so the comparison with the ASCII tag is
        // exact.
        return new String(b, offset, s.length(), StandardCharsets.ISO_8859_1).equals(s);
    }

    /** 读取文件开头最多 buffer.length 个字节，返回实际读到的字节数；读取失败返回 0 */
    private static int readHead(File file, byte[] buffer) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int total = 0;
            int n;
            // A read may return fewer bytes than asked, so the loop repeats until the buffer is
            // full or the stream ends.
            while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0) {
                total += n;
            }
            return total;
        } catch (IOException e) {
            // A missing file reads as 0 bytes, which makes every check in isPlayableVideo false.
            return 0;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
