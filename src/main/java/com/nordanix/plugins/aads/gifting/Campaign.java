/*
 * Fetches the gift campaign list from the server as a JSON array, turns each entry into a Data
 * record, then makes sure each campaign's small and large images are cached under the external
 * cache "tmp" folder and decoded into bitmaps. QueryCampaigns starts the flow. Its callback parses
 * the response, deletes cached files that no longer match any campaign, and calls
 * UpdateCampaignImages. That method either posts a result to GiftingActivity's handler or hands
 * missing URLs to downloadPendingImages, which calls it again after each file. GetImageFileName,
 * imageExists and deleteOldImages must agree on one file-naming scheme.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign
{
		
	/**
	 * One parsed campaign; its bitmaps stay null until a cached file of the expected size is
	 * found. A size of 0 accepts a file of any length.
	 */
	public class Data
	{
		long    id;
		String  name;		
		long    endTime;
		String  urlSmall;
		int     sizeSmall;
		String  urlLarge;
		int     sizeLarge;		
		
		Bitmap  bmpSmall;		
		Bitmap  bmpLarge;		
	}		
	
	/**
	 * Null before the first response and after a failed or empty one; isDownloading reports null
	 * as still loading.
	 */
	public Data[] data = null;	

	private Activity currEnv = null;
	private Context	 context = null;	
	private Http     http    = null;
	
	/**
	 * URLs still to fetch; the head entry is downloaded, then removed.
	 */
	private ArrayList<String> pendingImages = null;
	
	public Campaign(Activity env)
	{
		currEnv = env;
		context = currEnv.getApplicationContext();		
		http = null;
	}
	
	public void QueryCampaigns()
	{		
		// The http field doubles as an in-flight guard: while one query is pending, further calls
		// do nothing.
		if(http == null)
		{
			http = new Http();		
			http.Query(Gifting.serverURL + "Campaigns/", PreparePostData(),
					   new Http.CallBack(){
				           @Override
				           public void done(String result) {	
				        	   // Reset first so an empty or failed response leaves data null,
				        	   // which UpdateCampaignImages reports through handler message 3.
				        	   data = null;
				        	   
				        	   if(!TextUtils.isEmpty(result)) 
				        	   {			        	   			        		   
				        		   try 
				        		   {
									   JSONArray json = new JSONArray(result);
									   data = new Data[json.length()];
									   for(int i = 0; i < json.length(); i++) 
									   {
										   JSONObject obj = json.getJSONObject(i);
									   									    
										   Data c   = new Data();
										   c.id     = obj.getLong("id");
										   c.name   = obj.getString("name");
										   c.endTime        = obj.getLong("endTime");
										   c.urlSmall       = obj.getString("imageSmall");
										   c.sizeSmall      = obj.getInt("imageSizeSmall");
										   c.urlLarge       = obj.getString("imageLarge");
										   c.sizeLarge      = obj.getInt("imageSizeLarge");
										   c.bmpSmall 		= null;
										   c.bmpLarge 		= null;
										   data[i] 			= c;									   																				   										   
									   }										   
								   }
								   catch(Exception e) 
								   {
									   // If one entry is missing a field, the whole response is
									   // dropped, as an unreadable one is.
									   Gifting.log.error("Failed to parse campaigns response", e);
									   data = null;
								   }
							}										

				        	// Stale files are pruned before the lookup, so only files named for
				        	// the current campaigns are checked and decoded.
				        	deleteOldImages();				        	
				        	UpdateCampaignImages(true);
				        	
				        	// Clearing the guard lets the next QueryCampaigns call go out.
				        	http = null;
				        }
				    }, currEnv.getApplicationContext());
		}
	}
	
	public boolean isDownloading() {
		// With && binding tighter than ||, this is true when no campaigns are loaded yet or when
		// URLs are still queued.
		return data == null || pendingImages != null && pendingImages.size() > 0;
	}
	
	/**
	 * Returns null if any step throws, for example the package-info lookup. The country is
	 * whatever Gifting last cached and is null if getCurrentCountryISO has not run.
	 */
	private String PreparePostData()
	{
		JSONObject json = new JSONObject();
		try 
		{			
			Context ctx = currEnv.getApplicationContext();
			String  game = ctx.getPackageName();
			
			json.put("game", game);
			json.put("ver",  ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
			json.put("build",    Gifting.gameBuildType);
			json.put("country",  Gifting.deviceCountry);
			json.put("lang",     Locale.getDefault().getLanguage());
			json.put("model",    Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());
		} 
		catch (Exception e) 
		{
			Gifting.log.error("Failed to prepare post data", e);
			return null;			
		}
		
		return json.toString();
	}
	
	private String GetImagePath()
	{
		return new File(context.getExternalCacheDir(), "tmp").getAbsolutePath();	
	}
	
	/**
	 * Keeps only the part from the last '/', prefixed with "http"; a URL ending in /img/a.png
	 * gives "http/a.png". Two URLs with the same last segment therefore map to the same file.
	 */
	private String FormatFileName(String url) 
	{
		int pos = url.lastIndexOf('/');
		if(pos != -1) 
		{
			return "http" + url.substring(pos);
		}
		return url;
	}
	
	/**
	 * URL-safe Base64 turns the formatted name into a single file-name component with no '/' or
	 * '=' characters. deleteOldImages reverses this to match files against the campaigns.
	 */
	private String GetImageFileName(String url) 
	{						
		return Base64.encodeToString(FormatFileName(url).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}	
	
	/**
	 * Called with false after each download, so it only decodes what is now on disk and posts
	 * message 4 each time, even while URLs remain queued.
	 */
	private void UpdateCampaignImages(boolean tryDownloading)
	{
		if(data == null || data.length == 0) {
			Message msg = GiftingActivity.uiHandler.obtainMessage(3);
	    	msg.obj = "gifting_query_campaign_failed";
	    	msg.sendToTarget(); 				
			return;
		}
		
		ArrayList<String> urls = new ArrayList<String>();
		
		int i;		
		for(i = 0; i < data.length; i++)
		{
			Data c = data[i];
			// Skipping decoded bitmaps means repeated calls decode each image at most once.
			if(TextUtils.isEmpty(c.urlSmall) || c.bmpSmall != null) continue; 
			String path = imageExists(c.urlSmall, c.sizeSmall);
			if(path != null)
				c.bmpSmall = BitmapFactory.decodeFile(path);
			else
				urls.add(c.urlSmall);			
		}				

		for(i = 0; i < data.length; i++)
		{
			Data c = data[i];
			if(TextUtils.isEmpty(c.urlLarge) || c.bmpLarge != null) continue; 
			String path = imageExists(c.urlLarge, c.sizeLarge);
			if(path != null)
				c.bmpLarge  = BitmapFactory.decodeFile(path);
			else
				urls.add(c.urlLarge);
		}				
		
		if(urls.size() > 0 && tryDownloading) {
			pendingImages = urls;
			downloadPendingImages();
		} else {			
			Message msg = GiftingActivity.uiHandler.obtainMessage(4);
			msg.sendToTarget();
		}
	}
	
	private void downloadPendingImages() {
		// Each URL is removed whether its download succeeded or not, so the loop always ends and a
		// failed URL is not retried here.
		for(;pendingImages.size() > 0;) {
			String url = pendingImages.get(0);
			HttpURLConnection connection = null;
			InputStream input = null;
			FileOutputStream output = null;
			
			try {
				connection = (HttpURLConnection)(new URL(url).openConnection());
				connection.setUseCaches(false);				
				connection.connect();
				
				input = connection.getInputStream();
				File root = new File(GetImagePath());
				if(!root.exists()) root.mkdirs();
								
				File file = new File(root, GetImageFileName(url));				
				output = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				for(;;) {
				    int read = input.read(buffer);
				    if(read == -1) break;
				    output.write(buffer, 0, read);
				}				
				
				output.flush();				
				
				Gifting.log.debug("download image: " + url);
			} catch (Exception e) {
				Gifting.log.error("Failed to download images", e);
			} finally {
				try {
					if(output != null) output.close();
					if(input != null) input.close();
				} catch (Exception e) {
					Gifting.log.error("Failed to close image streams", e);
				}
				if(connection != null) connection.disconnect();
			}
			pendingImages.remove(0);
			
			UpdateCampaignImages(false);
		}
	}
	
	/**
	 * A cached file whose length differs from a nonzero expected size is deleted so it is
	 * downloaded again: with size 2048, a 1000-byte file is removed and null is returned.
	 */
	private String imageExists(String url, int size)
	{
		try
		{
			File file = new File(GetImagePath(), GetImageFileName(url));
			if(file.exists()) 
			{
				if((size == 0 || size == file.length())) 
				{
					return file.getAbsolutePath();
				} 
				else 			
				{				
					file.delete();				
				}
			}			
		} 
		catch(Exception e) 
		{
			Gifting.log.error("Failed to delete image", e);
		}
		
		return null;
	}
	
	/**
	 * Returns early when there are no campaigns, so a failed query leaves the cache untouched.
	 * Files whose decoded name does not start with "http/" are left alone; the others are deleted
	 * unless they match a campaign's small or large image name.
	 */
	private void deleteOldImages()
	{
		if(data == null || data.length == 0) return;
		
		File root = new File(GetImagePath());		
		File[] files = root.listFiles();
		if(files != null) 
		{
			for(int i = 0; i < files.length; i++) 
			{			
				
				String fn = "";
				try {
					fn = new String(Base64.decode(files[i].getName(), Base64.URL_SAFE));
				} catch(Exception e) {
					// fn stays empty for names that are not Base64
				}				
				if(fn.indexOf("http/") != 0) continue;
				
				int j;		
				for(j = 0; j < data.length; j++)
				{
					Data c = data[j];				
					if(fn.equals(FormatFileName(c.urlSmall)) || fn.equals(FormatFileName(c.urlLarge)))
					{
						break;
					}
					
				}				
				
				// j only reaches data.length when no campaign matched, since a match breaks out
				// early.
				if(j >= data.length) 
				{
					try
					{
						Gifting.log.debug("file size is incorrect: " + fn);
						files[i].delete();
					} 
					catch(Exception e) 
					{
						Gifting.log.error("Failed to delete file", e);
					}
				}
			}
		} 
	}
}
