/*
 * Holds an image path and a private AsyncTask subclass whose doInBackground returns null.
 */
package com.main.utils;

import android.os.AsyncTask;

public class ImageUploadUtil {
	
	private String imagePath;
	
	private class AsyncUpload extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			
			return null;
		}
		
	}
	
}
