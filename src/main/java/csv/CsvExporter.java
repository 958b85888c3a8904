package csv;

import model.Category;
import model.CategoryEntry;
import model.CategoryField;
import model.CategoryRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a {@code .csv} file for every category in
 * {@link CategoryRepository} that contains all fields and entries within the
 * category.
 */
public class CsvExporter
{
	/** Used to escape restricted characters on file names. */
	public static final Map<String, String> FILE_NAME_ESCAPES;
	static {
		Map<String, String> map = new HashMap<>();

		map.put("/", "_slash_");
		map.put("\\", "_backslash_");
		map.put("*", "_star_");
		map.put("|", "_pipe_");
		map.put(":", "_colon_");

		FILE_NAME_ESCAPES = Collections.unmodifiableMap(map);
	}

	private static final byte[] UTF8_BOM = new byte[] {
		(byte) 0xEF,
		(byte) 0xBB,
		(byte) 0xBF
	};


	static String escapeFileName(String name)
	{
		for (Map.Entry<String, String> entry : FILE_NAME_ESCAPES.entrySet()) {
			String toEscape = entry.getKey();
			if (name.contains(toEscape)) {
				name = name.replace(toEscape, entry.getValue());
			}
		}
		return name;
	}

	/** For every assigned category a {@code .csv} file is created in the given
	 * directory. Exported strings use the UTF-8 character encoding. */
	public void exportToDirectory(CategoryRepository repository,
				File directory) throws IOException
	{
		for (Category category : repository.getCategories()) {
			String escName = escapeFileName(category.getName());
			File file = new File(directory, escName + ".csv");
			OutputStream outputStream = new FileOutputStream(file);

			// write byte order mark (UTF-8 BOM)
			outputStream.write(UTF8_BOM);

			OutputStreamWriter osw = new OutputStreamWriter(outputStream,
							"UTF-8");
			CsvWriter writer = new CsvWriter(osw);

			try {
				writeRecords(category, writer);
			} finally {
				writer.close();
			}
		}
	}

	private void writeRecords(Category category, CsvWriter writer)
	{
		List<CategoryField> fields = category.getFields();
		List<CategoryEntry> entries = category.getEntries();

		// get header values
		String[] values = new String[fields.size()];
		int i = 0;
		for (CategoryField field : fields) {
			String name = field.getName();
			values[i++] = name;
		}
		writer.writeRecord(values);

		for (CategoryEntry entry : entries) {
			Map<CategoryField, String> fieldValues = entry.getValues();

			// allocate new values array, so we don't have to reset it
			values = new String[values.length];

			i = 0;
			for (CategoryField field : fields) {
				values[i++] = fieldValues.get(field);
			}

			writer.writeRecord(values);
		}
	}
}
