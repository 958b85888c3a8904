/*
 * Owns the single list of categories and a SyncLevel, and derives the next free id and position
 * from what the list holds.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * All categories of the vault and the favourite level.
 */
public class CategoryRepository {
    private final List<Category> categories = new ArrayList<Category>();
    private final SyncLevel syncLevel = new SyncLevel();

    public List<Category> getCategories() {
        return categories;
    }

    public SyncLevel getSyncLevel() {
        return syncLevel;
    }

    /**
     * Returns one past the highest id, or 0 when the list is empty; ids 0 and 4 give 5, and the
     * gap is never reused.
     */
    public int nextId() {
        int id = 0;
        for (Category category : categories) {
            id = Math.max(id, category.getId() + 1);
        }
        return id;
    }

    public int getNextPosition() {
        int position = 0;
        for (Category category : categories) {
            position = Math.max(position, category.getPosition() + 1);
        }
        return position;
    }
}
