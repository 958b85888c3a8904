package csv;

import java.util.List;

import model.Category;

/**
 * Categories read from an import, and the existing categories they replace.
 */
public class ImportResult
{
	public final List<Category> categories;

	public final List<Category> importedCategories;

	public ImportResult(List<Category> categories, List<Category> importedCategories)
	{
		this.categories = categories;
		this.importedCategories = importedCategories;
	}
}
