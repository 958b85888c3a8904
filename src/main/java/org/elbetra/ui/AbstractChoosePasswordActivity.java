/*
 * Protected activity in which the user chooses a password. Whether a password is required is
 * decided by the password manager for this activity, rather than always being on.
 */
package org.elbetra.ui;

import org.elbetra.core.security.PasswordManager;

/**
 * Base class for activities in which the user chooses a password.
 */
public abstract class AbstractChoosePasswordActivity extends AbstractProtectedActivity {

    /**
     * A password is required only where the password manager asks for one.
     */
    @Override
    public boolean requiresPassword() {
        return PasswordManager.getInstance().isPasswordRequired(this);
    }
    
}
