/*
 * Lifecycle callbacks for a download run: start, per-file error or success, finish.
 */
package com.melletix.interfaces;

public interface IFileDownloaderListener 
{
	void onFileDownloadError(String fileName);
	void onFileProcessed(String fileName);
	void onStart();
	void onFinish();
}
