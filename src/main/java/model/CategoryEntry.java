/*
 * Stores one string value per field of its owning category, in a hash map keyed by the field
 * objects, along with creation and change dates. Its text form is the value of the title field,
 * and sort orders entries by that text.
 */
package model;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An entry of a category: one value per field.
 */
public class CategoryEntry {
    private final Category category;
    private final Map<CategoryField, String> values = new HashMap<CategoryField, String>();
    private Date createdAt;
    private Date modifiedAt;

    public CategoryEntry(Category category) {
        this.category = category;
    }

    public static void sort(List<CategoryEntry> entries) {
        Collections.sort(entries, new Comparator<CategoryEntry>() {
            @Override
            public int compare(CategoryEntry a, CategoryEntry b) {
                // Orders entries by title, ignoring case; an entry without a title gives "" and so
                // comes before every titled one.
                return a.toString().compareToIgnoreCase(b.toString());
            }
        });
    }

    public Category getCategory() {
        return category;
    }

    public Map<CategoryField, String> getValues() {
        return values;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /** The value of the category's first field. */
    @Override
    public String toString() {
        // With no fields, getTitleField returns null, and HashMap.get(null) finds nothing unless a
        // null key was stored.
        final String title = values.get(category.getTitleField());
        return title == null ? "" : title;
    }
}
