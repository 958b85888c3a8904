package csv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads records of comma separated values (RFC 4180).
 */
public class CsvReader
{
	private final Reader reader;

	private int next = -2;

	public CsvReader(Reader reader)
	{
		this.reader = reader;
	}

	private int read() throws IOException
	{
		int c = next == -2 ? reader.read() : next;
		next = -2;
		return c;
	}

	/** Returns the values of the next record, or null at the end of input. */
	public String[] readNext() throws IOException
	{
		int c = read();
		if (c == -1) {
			return null;
		}
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (;; c = read()) {
			if (quoted) {
				if (c == -1) {
					throw new IOException("Unterminated quoted value");
				}
				if (c == '"') {
					c = read();
					if (c != '"') {
						quoted = false;
						next = c;
						continue;
					}
				}
				value.append((char) c);
			} else if (c == '"' && value.length() == 0) {
				quoted = true;
			} else if (c == ',') {
				values.add(value.toString());
				value.setLength(0);
			} else if (c == '\r' || c == '\n' || c == -1) {
				if (c == '\r') {
					c = read();
					if (c != '\n') {
						next = c;
					}
				}
				values.add(value.toString());
				return values.toArray(new String[values.size()]);
			} else {
				value.append((char) c);
			}
		}
	}

	public void close() throws IOException
	{
		reader.close();
	}
}
