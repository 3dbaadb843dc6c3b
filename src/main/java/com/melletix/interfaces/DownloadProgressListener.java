/*
 * Reports a failed download or each processed file's position among all files.
 */
package com.melletix.interfaces;

public interface DownloadProgressListener 
{
	public void onFileDownloadFail(String filePath);
	public void onFileProcessed(String filePath, int index, int totalFiles);
}
