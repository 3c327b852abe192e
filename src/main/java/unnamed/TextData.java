/*
 * Reads a count byte (0 to 255) and that many UTF strings from a stream, then hands each back by
 * index.
 */
package unnamed;

import java.io.DataInputStream;

// 文本数据：一个字节的行数，然后每行一个 UTF 字符串
public class TextData {
    public int lineCount;
    private String[] lines;

    public TextData(DataInputStream stream) {
        try {
            int count = stream.readUnsignedByte();
            lines = new String[count];
            for (int i = 0; i < count; i++) {
                lines[i] = stream.readUTF();
            }
            // Assigned last, so a failed read leaves lineCount at 0.
            lineCount = count;
        } catch (Exception e) {
        }
    }

    public String getLine(int index) {
        return lines[index];
    }
}
