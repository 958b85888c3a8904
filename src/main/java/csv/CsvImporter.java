package csv;

import org.elbetra.common.StringUtils;

import bomio.BomDetectingInputStream;
import csv.ImportException.ErrorType;
import encoding.Bom;
import model.Category;
import model.CategoryEntry;
import model.CategoryField;
import model.CategoryRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Imports data from a directory to a {@link CategoryRepository} instance. Looks
 * at every {@code .csv} file contained in that directory.
 */
public class CsvImporter
{

	private Category findMatching(Category category,
				CategoryRepository repository)
	{
		for (Category existing : repository.getCategories()) {
			if (existing.getName().equals(category.getName())) {
				// reset position to replace category at it's current position
				category.setPosition(existing.getPosition());
				return existing;
			}
		}
		return null;
	}

	private Category parseCategory(String name, CsvReader reader)
				throws ImportException, IOException
	{
		// parse header line with field names
		String[] line = readLine(reader);
		if (line == null || line.length == 0) {
			throw new ImportException(ErrorType.MISSING_HEADER);
		}

		// create a new category
		Category category = new Category();
		category.setName(name);
		category.setPosition(-1);
		List<CategoryField> fields = category.getFields();

		// first, use header to get field info
		for (String fieldName : line) {
			// validate input
			if (StringUtils.isBlank(fieldName)) {
				throw new ImportException(ErrorType.EMPTY_HEADER, 1);
			}
			if (fieldName.length() > 200) {
				int[] values = new int[] {
					fieldName.length(),
					1
				};
				throw new ImportException(ErrorType.MAX_HEADER_LENGTH, values);
			}

			fields.add(new CategoryField(fieldName));
		}

		if (fields.size() > 40) {
			int[] values = new int[] {
				fields.size(),
				1
			};
			throw new ImportException(ErrorType.MAX_FIELDS, values);
		}

		// then, read the entries
		List<CategoryEntry> entries = category.getEntries();
		int linesParsed = 1;

		int fieldsSize = fields.size();
		for (line = readLine(reader); line != null; line = readLine(reader)) {
			linesParsed++;

			if (line.length != fieldsSize) {
				throw new ImportException(ErrorType.INVALID_LINE_SIZE,
								fieldsSize, line.length, linesParsed);
			}

			if (StringUtils.isBlank(line[0])) {
				throw new ImportException(ErrorType.EMPTY_FIRST_COLUMN, linesParsed);
			}

			// new entry with creation date and last modified date
			CategoryEntry entry = new CategoryEntry(category);
			Date date = new Date(System.currentTimeMillis());
			entry.setCreatedAt(date);
			entry.setModifiedAt(date);

			entries.add(entry);
			if (entries.size() > 600) {
				throw new ImportException(ErrorType.MAX_ENTRIES, entries.size());
			}

			Map<CategoryField, String> values = entry.getValues();

			// if a value is not blank, add it to the values map
			for (int i = 0; i < fieldsSize; i++) {
				String value = line[i];
				if (!StringUtils.isBlank(value)) {

					if (value.length() > 2000) {
						int[] ia = new int[] {
							value.length(),
							linesParsed
						};
						throw new ImportException(ErrorType.MAX_VALUE_LENGTH, ia);
					}

					values.put(fields.get(i), value);
				}
			}
		}

		return category;
	}

	/** Applies {@link StringUtils#replaceControlChars} to every value. */
	private String[] replaceControlChars(String[] values)
	{
		if (values == null)
			return null;

		for (int i = 0, n = values.length; i < n; i++) {
			values[i] = StringUtils.replaceControlChars(values[i]);
		}

		return values;
	}

	private String nameWithoutExtension(File file)
	{
		String name = unescapeFileName(file.getName());
		int lastIndex = name.length() - 4;
		return name.substring(0, lastIndex);
	}

	private void mergeCategory(Category category, CategoryRepository repository)
	{
		boolean replaced = false;

		List<Category> categories = repository.getCategories();
		for (int i = 0; i < categories.size(); i++) {
			Category existing = categories.get(i);
			if (existing.equals(category)) {
				replaced = true;

				// replace existing category at the same position
				categories.set(i, category);

				// fill in missing values from existing category
				category.setId(existing.getId());
				category.setCreated(existing.getCreated());
				category.setModified(existing.getModified());

				mergeFields(category, existing);

				break;
			}
		}

		// if no existing category was replaced, append this new category
		if (!replaced) {
			category.setPosition(repository.getNextPosition());
			category.setId(repository.nextId());
			categories.add(category);
		}
	}

	/** Reads the next line and passes its values through
	 * {@link #replaceControlChars(String[])}. */
	private String[] readLine(CsvReader reader) throws IOException
	{
		return replaceControlChars(reader.readNext());
	}

	/** Replace escaped characters with restricted UTF-8 ones again. */
	static String unescapeFileName(String name)
	{
		for (Map.Entry<String, String> entry : CsvExporter.FILE_NAME_ESCAPES.entrySet()) {
			String toUnescape = entry.getValue();
			if (name.contains(toUnescape)) {
				name = name.replace(toUnescape, entry.getKey());
			}
		}
		return name;
	}

	/** If fields have the same name, their ID is set to the same value. */
	private void mergeFields(Category imported, Category existing)
	{
		List<CategoryField> existingFields = existing.getFields();
		for (CategoryField field : imported.getFields()) {
			CategoryField match = CategoryField.findByName(field.getName(), existingFields);
			if (match != null) {
				field.setId(match.getId());
			}
		}
	}

	/** Merge all categories contained in the import result into the given
	 * repository. */
	public void mergeAll(ImportResult importResult, CategoryRepository repository)
	{
		for (Category category : importResult.categories) {
			mergeCategory(category, repository);
		}
	}

	/** Imports data from the given directory to a category repository. */
	public ImportResult importFromDirectory(File directory,
				CategoryRepository repository) throws ImportException
	{
		List<Category> importedCategories = readCategories(directory);

		// search for existing category that is replaced by imported category
		List<Category> replaced = new ArrayList<>();
		for (Category category : importedCategories) {
			Category existing = findMatching(category, repository);
			if (existing != null) {
				replaced.add(existing);
			}
		}

		// all categories = current + assigned categories - replaced categories
		int numCats = repository.getCategories().size();
		numCats += importedCategories.size() - replaced.size();

		if (numCats > 50) {
			throw new ImportException(ErrorType.MAX_CATEGORIES, numCats);
		}

		return new ImportResult(importedCategories, replaced);
	}

	/** Searches for categories contained in the given directory. */
	List<Category> readCategories(File directory) throws ImportException
	{
		List<Category> categories = new ArrayList<>();

		File[] files = directory.listFiles(new CsvFileFilter());
		if (files == null || files.length == 0) {
			ImportException exception;
			exception = new ImportException(ErrorType.NO_CSV_FILES);
			exception.setFile(directory);
			throw exception;
		}

		// parse every file and create a category with that file name
		for (File file : files) {
			try (InputStream is = new FileInputStream(file)) {

				BomDetectingInputStream bomStream = new BomDetectingInputStream(is,
								new Bom [] { Bom.UTF_8, Bom.UTF_16LE, Bom.UTF_16BE, Bom.UTF_32LE, Bom.UTF_32BE });

				String encoding = "UTF-8";
				if (bomStream.hasBom()) {
					encoding = bomStream.getBomCharsetName();
				}
				InputStreamReader inputReader = new InputStreamReader(bomStream,
								Charset.forName(encoding));
				CsvReader reader = new CsvReader(inputReader);
				String name = nameWithoutExtension(file);
				Category category = parseCategory(name, reader);
				categories.add(category);
			} catch (IOException e) {
				throw new ImportException(ErrorType.IO_EXCEPTION, file, e);
			} catch (ImportException e) {
				// current file is cause for exception
				e.setFile(file);
				throw e;
			}
		}
		return categories;
	}

	private static final class CsvFileFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String filename)
		{
			String lcName = filename.toLowerCase(Locale.ENGLISH);
			return lcName.endsWith(".csv");
		}
	}
}
