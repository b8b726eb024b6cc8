/*
 * Deletes a file by path, ignoring whether the file existed or the deletion succeeded.
 */
package com.torbenix.lr;

import android.content.Context;

import java.io.File;

public class FileSystem {
	
	private final Context mContext;
	
	public FileSystem(final Context pContext) {
		mContext = pContext;
	}
	
	public void clearFile(final String filename){
		File file = new File(filename);
		if(file != null){
			file.delete();
		}
	}
}
