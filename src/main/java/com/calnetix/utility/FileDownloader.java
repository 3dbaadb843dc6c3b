/*
 * Downloads files over HTTP into a per-app directory and reads them back as bitmaps or as
 * key/value maps parsed from text lines. Every path comes from getDir and filePath, so the readers
 * look in the same place that cacheFile writes to. cacheFile gets the address from fileUrl and has
 * downloadFile save the body to a "_new" sibling. Only after a successful download does it replace
 * the earlier copy. The readers either download first, download only on a cache miss, or read only
 * what is already on disk.
 */
package com.calnetix.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileDownloader {

	private static final String TAG = "FileDownloader";
	
	/**
	 * Both formats are identical, so getDir yields the same relative path whether or not an
	 * external_sd folder exists; %s takes the package name.
	 */
	private static final String MEDIA_INTERNAL_STORAGE_DATA_PATH = "Android/data/%s/files";
	private static final String MEDIA_STORAGE_DATA_PATH = "Android/data/%s/files";

	/**
	 * Reads the cached image first and downloads only when that gives null, as when the file is
	 * missing or cannot be decoded. The filename must not be null, since trim is called on it. A
	 * null context or a blank filename returns null without touching disk or network.
	 */
	public static BitmapDrawable getImage(Context context, String destDirectory, String fileUrlBase, String filename) {
		BitmapDrawable retVal = null;
		if (context != null && !filename.trim().equals("")) {
			retVal = quickGetImage(context, destDirectory, filename);
			if (retVal == null) {
				cacheFile(context, destDirectory, fileUrlBase, filename);
				if (context != null) {
					retVal = quickGetImage(context, destDirectory, filename);
				}
			}
		}
		return retVal;
	}

	/**
	 * Always tries a fresh download before decoding. If the download fails, cacheFile leaves the
	 * earlier copy in place, so the image cached before is still returned if one exists.
	 */
	public static BitmapDrawable getImageAfterDownload(Context context, String destDirectory, String fileUrlBase, String filename) {
		BitmapDrawable retVal = null;
		if (context != null && !filename.trim().equals("")) {
			cacheFile(context, destDirectory, fileUrlBase, filename);
			if (context != null) {
				retVal = quickGetImage(context, destDirectory, filename);
			}
		}
		return retVal;
	}

	/**
	 * Reads only from disk and never downloads; returns null when the directory or the file is
	 * missing.
	 */
	public static BitmapDrawable quickGetImage(Context context, String destDirectory, String filename) {
		BitmapDrawable retVal = null;
		String physicalFilePath = filePath(context, destDirectory, filename);
		File physicalFile = new File(physicalFilePath);
		File physicalDir = getDir(context, destDirectory);
		if (physicalDir.exists() && physicalFile.exists()) {
			BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
			DisplayMetrics displaymetrics = context.getApplicationContext().getResources().getDisplayMetrics();
			// With the source, target and screen densities all set to the device dpi, the decoder
			// does no density scaling, so the bitmap keeps the pixel size of the file.
			bmpOptions.inScreenDensity = displaymetrics.densityDpi;
			bmpOptions.inTargetDensity = displaymetrics.densityDpi;
			bmpOptions.inDensity = displaymetrics.densityDpi;
			// decodeFile returns null for a file it cannot decode, and then no drawable is built.
			Bitmap bmp = BitmapFactory.decodeFile(physicalFilePath, bmpOptions);
			if (bmp != null)
				retVal = new BitmapDrawable(context.getResources(), bmp);
		}
		return retVal;
	}
	
	/**
	 * Downloads the file first, then parses it line by line. Returns null for a null context, a
	 * blank filename, a file that is still absent or any read error. A file with no matching lines
	 * gives an empty map.
	 */
	public static HashMap<String, String> getTextFileAsHashMap(Context context, String destDirectory, String fileUrlBase, String filename) {
		HashMap<String, String> retVal = null;
		if (context == null) {
			return null;
		} else {
			if (filename.trim().equals("")) {
				return null;
			} else {
				cacheFile(context, destDirectory, fileUrlBase, filename);
				String physicalFilePath = filePath(context, destDirectory, filename);
				File physicalFile = new File(physicalFilePath);
				if (physicalFile.exists()) {
					try {
						retVal = new HashMap<String, String>(); 
						BufferedReader br = new BufferedReader(new FileReader(physicalFile));
						String oneLine = "";
						while((oneLine = br.readLine()) != null) {
						   // If start and end with ", we have a key => value pair
						   if (oneLine.matches("([\"'])(\\\\?.)*?\\1\\s*=\\s*([\"'])(\\\\?.)*?\\1\\s*;")) {
							   // The whole line must be a quoted key, "=", a quoted value and a
							   // closing ";". Each quote is ' or " and is closed by the same mark,
							   // with backslash escapes allowed inside. This pattern finds the
							   // quoted parts in order: the first becomes the key and the second
							   // the value. Their outer quotes are cut off, but escapes stay as
							   // written. For 'title' = "Map"; the key is title and the value is
							   // Map.
							   Pattern p = Pattern.compile("([\"'])(\\\\?.)*?\\1");
							   Matcher m = p.matcher(oneLine);
							   String key = "";
							   String value = "";
							   int i = 0;
							   while (m.find()) {
							      String s = m.group(0);
							      if (s.length() > 1)
									s = s.substring(1, s.length() - 1);
								  switch (i) {
									  case 0: 
										key = s; 
										break;
		
									  case 1: 
										value = s; 
										break;
								  }
							      i++;
							   }
							   // Keys that are blank after trimming are dropped, and a repeated
							   // key keeps the value from its last line.
							   if (key != null && key.trim().length() > 0) {
								   retVal.put(key, value);
							   }
   						   }
						}
						br.close();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						return null;
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Parses the same way as getTextFileAsHashMap but reads only the file already on disk;
	 * fileUrlBase is not used.
	 */
	public static HashMap<String, String> getTextFileAsHashMapOffline(Context context, String destDirectory, String fileUrlBase, String filename) {
		HashMap<String, String> retVal = null;
		if (context == null) {
			return null;
		} else {
			if (filename.trim().equals("")) {
				return null;
			} else {
				String physicalFilePath = filePath(context, destDirectory, filename);
				File physicalFile = new File(physicalFilePath);
				if (physicalFile.exists()) {
					try {
						retVal = new HashMap<String, String>(); 
						BufferedReader br = new BufferedReader(new FileReader(physicalFile));
						String oneLine = "";
						while((oneLine = br.readLine()) != null) {
						   // If start and end with ", we have a key => value pair
						   if (oneLine.matches("([\"'])(\\\\?.)*?\\1\\s*=\\s*([\"'])(\\\\?.)*?\\1\\s*;")) {
							   Pattern p = Pattern.compile("([\"'])(\\\\?.)*?\\1");
							   Matcher m = p.matcher(oneLine);
							   String key = "";
							   String value = "";
							   int i = 0;
							   while (m.find()) {
							      String s = m.group(0);
							      if (s.length() > 1)
									s = s.substring(1, s.length() - 1);
								  switch (i) {
									  case 0: 
										key = s; 
										break;
		
									  case 1: 
										value = s; 
										break;
								  }
							      i++;
							   }
							   if (key != null && key.trim().length() > 0) {
								   retVal.put(key, value);
							   }
   						   }
						}
						br.close();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						return null;
					}
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Returns null when the base does not start with "http" or the filename is blank, and
	 * cacheFile then skips the download. A missing trailing slash is added, so a base ending in
	 * "files" and the name "a.png" join as "files/a.png".
	 */
	private static String fileUrl(String fileUrlBase, String filename) {
		String retVal = null;
		if (!fileUrlBase.startsWith("http"))
			return retVal;
		if (!filename.trim().equals("")) {
			if (!fileUrlBase.endsWith("/"))
				fileUrlBase += "/";
			retVal = fileUrlBase + filename;
		}
		return retVal;
	}
	
	/**
	 * Joins the directory from getDirPath with the filename; the directory is not created here.
	 */
	private static String filePath(Context context, String destDirectory, String filename) {
		String retVal = "";
		String fullPath = getDirPath(context, destDirectory);
		if (!fullPath.endsWith("/"))
			fullPath += "/";
		retVal = fullPath + filename;
		return retVal;
	}
	
	/**
	 * With external storage mounted, the directory is Android/data/<package>/files/<forPath> under
	 * the storage root; otherwise it lies under the app cache directory. The returned File may not
	 * exist yet.
	 */
	public static File getDir(Context context, String forPath) {
		File retVal = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			File theFile = new File(sdCard.getPath() + "/external_sd");
			if (theFile.exists()) {
				retVal = new File(sdCard, String.format(MEDIA_INTERNAL_STORAGE_DATA_PATH, context.getPackageName()) + "/" + forPath);
			} else {
				retVal = new File(sdCard, String.format(MEDIA_STORAGE_DATA_PATH, context.getPackageName()) + "/" + forPath);
			}
		} else {
			retVal = new File(context.getCacheDir().getPath() + "/" + forPath);
		}
		return retVal;
	}
	
	public static String getDirPath(Context context, String forPath) {
		File dir = getDir(context, forPath);
		return dir.getPath();
	}
	
	/**
	 * Returns true without downloading when fileUrl gives null, and false when the download or the
	 * rename fails or any step throws.
	 */
	private static boolean cacheFile(Context context, String destDirectory, String fileUrlBase, String filename) {
		boolean retVal = true;
		try {
			File physicalDir = getDir(context, destDirectory);
			if (!physicalDir.exists()) {
				physicalDir.mkdirs();
			} 
			File outputFile = new File(filePath(context, destDirectory, filename));
			// Downloading into a "_new" sibling keeps the previous copy readable until a complete
			// file is ready to take its place.
			File outputFileNew = new File(filePath(context, destDirectory, filename + "_new"));
			String fileUrl = fileUrl(fileUrlBase, filename);
			if (fileUrl != null) {
				if (outputFileNew.exists()) {
					outputFileNew.delete();
				}
				retVal = downloadFile(fileUrl, outputFileNew);
				if (retVal) {
					if (outputFile.exists())
						outputFile.delete();
					// The old copy is removed before the rename, and the result of renameTo
					// becomes the method's result.
					retVal = outputFileNew.renameTo(outputFile);
				} else {
					if (outputFileNew.exists())
						outputFileNew.delete();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Writes the body only for a 200 response. Any other status, a protocol error or an I/O error
	 * returns false and logs the URL. The whole body is held in memory before it is written.
	 */
	public static boolean downloadFile(String fileUrl, File outputFile) {
		Log.v(TAG, String.format("Downloading file from URL: %s", fileUrl));
		boolean retVal = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpGet httpget = new HttpGet(fileUrl); 
	    // Execute HTTP Get Request
	    try {
	    	HttpResponse response = httpclient.execute(httpget);
	    	if (response.getStatusLine().getStatusCode() == 200) {
		    	byte[] contentsAsBytes = EntityUtils.toByteArray(response.getEntity());
		    	DataOutputStream out = new DataOutputStream(new FileOutputStream(outputFile));
		    	out.write(contentsAsBytes);
		        out.flush();
		        out.close();
		        retVal = true;
	    	}
	    } catch (ClientProtocolException e) {
	    	
	    } catch (IOException e) {
	    	Log.e(TAG, "IO Exception on getting file", e);
	    }
    	if (!retVal) {
    		Log.e(TAG, String.format("Error while downloading file from URL: %s", fileUrl));
    	}
		return retVal;
	}
}
