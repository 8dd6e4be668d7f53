package com.velsatia.asura.googleplay.expansionapk;

import android.content.res.AssetFileDescriptor;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.velsatia.asura.AsuraAssetFileDescriptorAccessor;

import java.io.IOException;

/**
 ***********************************************************************************************************************
 *
 *	Allows the user to acquire an \c AssetFileDescriptor for any file in contained within the downloaded
 *	expansion APK.  These \c AssetFileDescriptor objects are closely tied to the files they represent and work with
 *	other file operations such as \c FileDescriptor which is used within the Asura framework.
 *
 ***********************************************************************************************************************
 */
class
ZipFileAssetFileDescriptorAccessor extends AsuraAssetFileDescriptorAccessor
{
	/// The \c ZipResourceFile object that accesses a local zip file.
	private
	ZipResourceFile				m_pxZipResourceFile;

	/**
	 *******************************************************************************************************************
	 *	constructor
	 *******************************************************************************************************************
	 */
	public
	ZipFileAssetFileDescriptorAccessor (String xZipFilename) throws IOException
	{
		// Opening the zip can throw IOException, so the accessor is never built for an unreadable
		// file.
		m_pxZipResourceFile = new ZipResourceFile (xZipFilename);
	}

	/**
	 *******************************************************************************************************************
	 *	derived classes must implement this function to return the actual \c AssetFileDescriptor object.
	 *******************************************************************************************************************
	 */
	public
	AssetFileDescriptor getAssetFileDescriptor (String xFilename)
	{
		AssetFileDescriptor pxAssetFileDescriptor = null;

		try
		{
			// Assets are stored under the assets/ folder inside the zip, so callers pass paths
			// relative to that folder.
			String xFixedFilename = "assets/" + xFilename;
			// Any failure, including a missing entry, is swallowed and returns null, so callers
			// must check for null.
			pxAssetFileDescriptor = m_pxZipResourceFile.getAssetFileDescriptor (xFixedFilename);
		}
		catch (Exception xException)
		{
		}

		return pxAssetFileDescriptor;
	}
}
