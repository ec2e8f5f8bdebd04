/**
 * Reads a loaded data resource: big-endian numbers, and strings as a 16-bit length followed by one
 * byte per character.
 */
public final class LevelReader {
    public byte[] data;

    public int length;

    public int position;

    public LevelReader(byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    public byte readByte() {
        // Reading past the end of data throws an exception. Nothing here checks position against
        // length.
        return data[position++];
    }

    public short readShort() {
        // The low byte is masked so its sign does not fill the upper bits. The bytes 0x01, 0xFF
        // give 511.
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    public int readInt() {
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public String readString() {
        // The length is read unsigned, up to 65535. Each byte becomes a char from 0 to 255.
        int count = readShort() & 0xFFFF;
        char[] chars = new char[count];
        for (int i = 0; i < count; i++)
            chars[i] = (char) (readByte() & 0xFF);
        return new String(chars);
    }

    public void skip(int n) {
        position += n;
    }
}
