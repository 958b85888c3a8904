/*
 * Holds a category as a name, an image URI and colour, a position, dates, an ordered field list
 * and its entries, plus static helpers that search, list and sort a caller's list of categories.
 * Id lookups scan the list in order and return the first match; findById and exists both rely on
 * indexOfUid. The first field is the title field, which isRequired and CategoryEntry.toString
 * depend on. update replaces the fields and then prunes entry values, so no entry keeps a value
 * for a field that is gone.
 */
package model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A category of entries: a name, an image, a list of fields and the entries.
 */
public class Category {
    private int id;
    private String name;
    private String imageUri;
    private int imageColor;
    private int position;
    private Date created;
    private Date modified;
    /**
     * Both lists are final and getFields and getEntries hand them out live, so callers change them
     * in place.
     */
    private final List<CategoryField> fields = new ArrayList<CategoryField>();
    private final List<CategoryEntry> entries = new ArrayList<CategoryEntry>();

    public Category() {
    }

    public Category(String name, int id, String imageUri, int imageColor) {
        this.name = name;
        this.id = id;
        this.imageUri = imageUri;
        this.imageColor = imageColor;
    }

    /**
     * Returns null when no category has the id, e.g. id 7 in a list that holds ids 0 and 3.
     */
    public static Category findById(int id, List<Category> categories) {
        final int index = indexOfUid(id, categories);
        return index < 0 ? null : categories.get(index);
    }

    public static int indexOfUid(int id, List<Category> categories) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public static boolean exists(int id, List<Category> categories) {
        return indexOfUid(id, categories) >= 0;
    }

    public static Category findByName(String name, List<Category> categories) {
        for (Category category : categories) {
            // Compares names exactly, case included, unlike sort, which ignores case.
            if (category.name.equals(name)) {
                return category;
            }
        }
        return null;
    }

    public static String[] getNames(List<Category> categories) {
        final String[] names = new String[categories.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = categories.get(i).name;
        }
        return names;
    }

    public static void sort(List<Category> categories) {
        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(Category a, Category b) {
                // The order ignores case, so "bank" and "Bank" compare equal, and
                // Collections.sort, being stable, keeps their existing order.
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    /** Sets the name and the fields, dropping the values of removed fields from the entries. */
    public static void update(Category category, String name, List<CategoryField> fields) {
        category.name = name;
        category.fields.clear();
        category.fields.addAll(fields);
        for (CategoryEntry entry : category.entries) {
            // Removes every value whose key is not in the new list. CategoryField does not
            // override equals, so a value survives only if the very same field object is in
            // fields.
            entry.getValues().keySet().retainAll(fields);
        }
    }

    public CategoryField getTitleField() {
        return fields.isEmpty() ? null : fields.get(0);
    }

    public boolean isRequired(CategoryField field) {
        // An identity check against the first field; when there are no fields, no field is
        // required.
        return field == getTitleField();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public int getImageColor() {
        return imageColor;
    }

    public void setImageColor(int imageColor) {
        this.imageColor = imageColor;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public List<CategoryField> getFields() {
        return fields;
    }

    public List<CategoryEntry> getEntries() {
        return entries;
    }

    /** Categories are one when their names are. */
    @Override
    public boolean equals(Object o) {
        // Equality by name matches hashCode below, so two categories with different ids but the
        // same name count as equal in sets and lists.
        return o instanceof Category && ((Category) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
