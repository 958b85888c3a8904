package csv;

import java.util.List;

import model.Category;

/**
 * Categories read from an import, and the existing categories they replace.
 */
public class ImportResult
{
	public final List<Category> categories;

	public final List<Category> replacedCategories;

	public ImportResult(List<Category> categories, List<Category> replacedCategories)
	{
		this.categories = categories;
		this.replacedCategories = replacedCategories;
	}
}
