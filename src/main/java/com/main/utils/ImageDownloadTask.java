/*
 * Resolves an image URL to a local file path on a background thread. If a file named by the URL's
 * MD5 already exists in the image cache folder, its path is returned; otherwise HttpManager
 * fetches the image. The resulting path is then passed to the caller's callback on the UI thread.
 */
package com.main.utils;

import android.os.AsyncTask;

import com.solbefen.handler.HttpManager;

import java.io.File;

public class ImageDownloadTask extends AsyncTask<Object, Void, String>{
    private onPostExcuteCallback callback;
    String imageurl="";
	@Override
	protected String doInBackground(Object... objs) {
		// The arguments are positional: index 0 must be the callback and index 1 the URL.
		callback= (onPostExcuteCallback) objs[0];
		imageurl=String.valueOf(objs[1]);
		String filepath ="";
		if(imageurl.equals("")){
			return "";
		}
		filepath=Constant.IMAGE_CACHE_FOLDER+MD5Util.getMD5String(imageurl);
		if(!imageurl.equals("")){
			File cacheFile=new File(filepath);
			if(cacheFile.exists()){
				return filepath;
			}
			return HttpManager.getImageRequest(imageurl);
		}
		return "";
	}
	
	protected void onPostExecute(String imageurl) {
		callback.complete(imageurl);
	}
	public interface onPostExcuteCallback{
		public void complete(String path);
	}
	public static String getImagepathByUrl(String url){
		return Constant.IMAGE_CACHE_FOLDER+MD5Util.getMD5String(url);
	}
}
