package org.elbetra.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import app.auth.VaultManager;

import app.utils.BuildConfig;

import java.io.File;

/**
 * Implements an activity that allows other apps like the cloud sync app to get the vault file.
 */
public final class FileRespondActivity extends Activity
{
	private final void respondWithoutFile(Intent intent)
	{
    	// set no data
    	intent.setDataAndType(null, "");
    	// set canceled as result
    	setResult(Activity.RESULT_CANCELED, intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	
	    // Pre-initialize result
	    setResult(RESULT_CANCELED, null);

	    // create intent for result
    	Intent intent = new Intent("org.elbetra.free.ACTION_RETURN_FILE");
    	
    	VaultManager vaultManager = VaultManager.getInstance();
		
    	// query secure file provider for content uri
    	if(BuildConfig.FILE_PROVIDER_ENABLED && vaultManager.hasStoredVault(this))
    	{
    		File encryptedFile = vaultManager.getStoredFile(this);
    		
    		try
    		{
    			// searches a defined fileprovider for a content uri based on a file path
    			Uri fileUri = FileProvider.getUriForFile(this, "org.elbetra.free.fileprovider", encryptedFile);
    			if(fileUri != null)
    			{
        			// grant read access on the content uri to the cloud app
        			this.grantUriPermission("org.elbetra.cloud", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        			
        			String mimeType = this.getContentResolver().getType(fileUri);
        			
        			// set data and type
        			intent.setDataAndType(fileUri, mimeType);
        			
        			// set intent and result code
        			setResult(RESULT_OK, intent);
    			}
	    	}
	    	catch(IllegalArgumentException ex)
	    	{
	    		respondWithoutFile(intent);
	    	}
    	}
    	else
    	{
        	respondWithoutFile(intent);
    	}

    	finish();
	}
}
