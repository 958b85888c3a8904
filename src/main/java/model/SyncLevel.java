package model;

/**
 * The favourite category level stored with the data.
 */
public class SyncLevel {
    private int level = -1;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
