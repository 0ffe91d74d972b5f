/*
 * Shows one image file full screen and lets the user copy it to external storage from the options
 * menu. onCreate reads the file path from the launching intent and loads it into the image view
 * through AQuery. Selecting the save item calls savePicture, which copies the file into an itzme
 * folder and reports success with a toast.
 */
package com.telratia.itzme.data;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.telratia.itzme.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FullScreenActivity extends FragmentActivity {
	
	/**
	 * Key under which callers must put the image's file path in the launching intent's extras.
	 */
	public static String FILE_URI = "";
	
	String fileUri = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_fullscreen);	
		
		fileUri = getIntent().getExtras().getString(FILE_URI);
		
		ImageView im = (ImageView)findViewById(R.id.imageView1);
		
		AQuery aq = new AQuery(this);
		// 200 is passed as the target width, so a large image is loaded at reduced size rather
		// than full resolution.
		aq.id(im).image(	new File(fileUri), 200);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.save_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.new_game:
	        	if (savePicture())
	        		Toast.makeText(this, "Image saved to itzme directory on sdcard", Toast.LENGTH_SHORT).show();
	            // The item counts as handled even when saving fails; only a successful copy shows
	            // the toast.
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	// copies the shown image into the itzme directory on external storage; false when it fails
	private boolean savePicture() {
		File from = new File(fileUri);
		if(from != null && from.exists()) {
			try {
				File dirs = new File(Environment.getExternalStorageDirectory() + "/itzme/");
				if(!dirs.exists()) {
					dirs.mkdirs();
				}
				File to = new File(Environment.getExternalStorageDirectory() + "/itzme/" + from.getName());
				// An existing file of the same name is deleted first, so saving the same image
				// again replaces the earlier copy.
				if(to.exists())
					to.delete();
				
			    InputStream in = new FileInputStream(from);
			    OutputStream out = null;
			    try {
			    	out = new FileOutputStream(to);

			    	byte[] buf = new byte[1024];
			    	int len;
			    	// Copies in 1 KB chunks until read reports no more bytes. An IOException is
			    	// logged and the copy counts as failed.
			    	while ((len = in.read(buf)) > 0){
			    		out.write(buf, 0, len);
			    	}
			    } finally {
			    	in.close();
			    	if (out != null)
			    		out.close();
			    }
			    return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		    
		}
		return false;
	}
}
