package csv;

import org.elbetra.common.StringUtils;

import java.io.File;

/**
 * Exception used for indicating an import problem.
 */
public class ImportException extends Exception
{
	public enum ErrorType
	{
		EMPTY_FIRST_COLUMN,
		EMPTY_HEADER,
		INVALID_LINE_SIZE,
		IO_EXCEPTION,
		MAX_CATEGORIES,
		MAX_ENTRIES,
		MAX_FIELDS,
		MAX_HEADER_LENGTH,
		MAX_VALUE_LENGTH,
		MISSING_HEADER,
		NO_CSV_FILES
	}

	/** Extra information object, depends on error type. */
	private int[] values;

	/** The file causing the import exception. */
	private File file;

	/** The kind of import problem. */
	private ErrorType errorType;

	public ImportException(ErrorType errorType)
	{
		this.errorType = errorType;
	}

	public ImportException(ErrorType errorType, int... values)
	{
		this.errorType = errorType;
		this.values = values;
	}

	public ImportException(ErrorType errorType, File file, Throwable throwable)
	{
		this.errorType = errorType;
		this.file = file;
		initCause(throwable);
	}

	/** Returns the kind of import problem. */
	public ErrorType getErrorType()
	{
		return errorType;
	}

	public File getFile()
	{
		return file;
	}

	/** Returns the name of the causing file, or its parent path if that name
	 * is blank. */
	public String getCategoryName()
	{
		File file = getFile();
		if (file != null) {
			String name = file.getName();
			if (StringUtils.isBlank(name)) {
				name = file.getParent();
			}
			return name;
		}
		return null;
	}

	public int[] getValues()
	{
		return values;
	}

	public void setFile(File file)
	{
		this.file = file;
	}
}
