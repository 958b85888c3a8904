package encoding;

/**
 * Byte order marks and the charsets they name.
 */
public enum Bom
{
	UTF_8("UTF-8", 0xEF, 0xBB, 0xBF),
	UTF_16LE("UTF-16LE", 0xFF, 0xFE),
	UTF_16BE("UTF-16BE", 0xFE, 0xFF),
	UTF_32LE("UTF-32LE", 0xFF, 0xFE, 0x00, 0x00),
	UTF_32BE("UTF-32BE", 0x00, 0x00, 0xFE, 0xFF);

	private final String charsetName;

	private final byte[] bytes;

	Bom(String charsetName, int... bytes)
	{
		this.charsetName = charsetName;
		this.bytes = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			this.bytes[i] = (byte) bytes[i];
		}
	}

	public String getCharsetName()
	{
		return charsetName;
	}

	/** Whether the first {@code length} bytes of {@code data} start with this mark. */
	public boolean matches(byte[] data, int length)
	{
		if (length < bytes.length) {
			return false;
		}
		for (int i = 0; i < bytes.length; i++) {
			if (data[i] != bytes[i]) {
				return false;
			}
		}
		return true;
	}

	public int length()
	{
		return bytes.length;
	}
}
