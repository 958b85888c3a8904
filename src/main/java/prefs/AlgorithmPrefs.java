/*
 * Keeps, in one eagerly created instance, the algorithm picked during setup and a flag for
 * changing an existing vault.
 */
package prefs;

import app.cipher.Algorithm;

/**
 * The algorithm chosen during setup, and whether the setup changes an existing vault.
 */
public final class AlgorithmPrefs {
    private static final AlgorithmPrefs instance = new AlgorithmPrefs();

    private Algorithm algorithm;
    private boolean changeMode;

    private AlgorithmPrefs() {
    }

    public static AlgorithmPrefs getInstance() {
        return instance;
    }

    public void clear() {
        // Resets only the algorithm; the change-mode flag keeps its value.
        algorithm = null;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public boolean isChangeInProgress() {
        return changeMode;
    }

    public void setChangeMode(boolean changeMode) {
        this.changeMode = changeMode;
    }
}
