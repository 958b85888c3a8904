package bomio;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import encoding.Bom;

/**
 * Skips a leading byte order mark of the given kinds and tells which one it was.
 */
public class BomDetectingInputStream extends PushbackInputStream
{
	private Bom bom;

	public BomDetectingInputStream(InputStream in, Bom[] boms) throws IOException
	{
		super(in, 4);
		byte[] head = new byte[4];
		int length = 0;
		for (int n; length < head.length && (n = in.read(head, length, head.length - length)) > 0;) {
			length += n;
		}
		// the longest mark wins: UTF-32LE starts with the UTF-16LE one
		for (Bom candidate : boms) {
			if (candidate.matches(head, length) && (bom == null || candidate.length() > bom.length())) {
				bom = candidate;
			}
		}
		int skip = bom == null ? 0 : bom.length();
		unread(head, skip, length - skip);
	}

	public boolean hasBom()
	{
		return bom != null;
	}

	public String getBomCharsetName()
	{
		return bom.getCharsetName();
	}
}
