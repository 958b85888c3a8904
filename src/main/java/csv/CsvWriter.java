package csv;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes records of comma separated values (RFC 4180), quoting values where
 * needed.
 */
public class CsvWriter
{
	private final PrintWriter writer;

	public CsvWriter(Writer writer)
	{
		this.writer = new PrintWriter(writer);
	}

	public void writeRecord(String[] values)
	{
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				writer.write(',');
			}
			String value = values[i] == null ? "" : values[i];
			if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0
					|| value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
				value = '"' + value.replace("\"", "\"\"") + '"';
			}
			writer.write(value);
		}
		writer.write("\r\n");
	}

	public void close() throws IOException
	{
		writer.close();
		if (writer.checkError()) {
			throw new IOException("Could not write CSV file");
		}
	}
}
