/*
 * Describes one field of a category by id, name and hidden flag, with two static linear lookups
 * over a field list that return the first match or null.
 */
package model;

import java.util.List;

/**
 * A named field of a category; hidden fields hold secret values.
 */
public class CategoryField {
    private int id;
    private String name;
    private boolean hidden;

    public CategoryField(String name) {
        // Fields made this way are not hidden.
        this(name, false);
    }

    public CategoryField(String name, boolean hidden) {
        this.name = name;
        this.hidden = hidden;
    }

    public static CategoryField findByName(String name, List<CategoryField> fields) {
        for (CategoryField field : fields) {
            // Matches the name exactly, case included.
            if (field.name.equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The id stays 0 until setId is called, so unset fields all match fromId(0) and the first of
     * them is returned.
     */
    public static CategoryField fromId(int id, List<CategoryField> fields) {
        for (CategoryField field : fields) {
            if (field.id == id) {
                return field;
            }
        }
        return null;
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

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        return name;
    }
}
