package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Small working replacement for the Play expansion zip reader (not served here): reads a real zip
 * file through commons-compress. An AssetFileDescriptor is given only for a stored (uncompressed)
 * entry, as a window onto the zip file at the entry's data.
 */
public class ZipResourceFile
{
	/** One entry of the zip, as read from its central directory. */
	public static final class ZipEntryRO
	{
		public final String mFileName;
		public final long mCRC32;
		public final long mUncompressedLength;

		ZipEntryRO(ZipArchiveEntry xEntry)
		{
			mFileName = xEntry.getName();
			mCRC32 = xEntry.getCrc();
			mUncompressedLength = xEntry.getSize();
		}
	}

	private final File m_xFile;
	private final ZipFile m_xZipFile;

	/**
	 * Reads one zip only, whereas the library's reader also takes patch files whose entries
	 * override the main file's.
	 */
	public ZipResourceFile(String xZipFileName) throws IOException
	{
		m_xFile = new File(xZipFileName);
		m_xZipFile = ZipFile.builder().setFile(m_xFile).get();
	}

	public ZipEntryRO[] getAllEntries()
	{
		List<ZipEntryRO> axEntries = new ArrayList<ZipEntryRO>();
		for (Enumeration<ZipArchiveEntry> xEnum = m_xZipFile.getEntries(); xEnum.hasMoreElements();)
		{
			axEntries.add(new ZipEntryRO(xEnum.nextElement()));
		}
		return axEntries.toArray(new ZipEntryRO[axEntries.size()]);
	}

	/** The entry's uncompressed data, or null when the zip has no such entry. */
	public InputStream getInputStream(String xAssetPath) throws IOException
	{
		ZipArchiveEntry xEntry = m_xZipFile.getEntry(xAssetPath);
		return xEntry == null ? null : m_xZipFile.getInputStream(xEntry);
	}

	/** Null for a missing or compressed entry. */
	public AssetFileDescriptor getAssetFileDescriptor(String xAssetPath)
	{
		ZipArchiveEntry xEntry = m_xZipFile.getEntry(xAssetPath);
		if (xEntry == null || xEntry.getMethod() != ZipArchiveEntry.STORED)
		{
			return null;
		}
		try
		{
			ParcelFileDescriptor xDescriptor = ParcelFileDescriptor.open(m_xFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(xDescriptor, xEntry.getDataOffset(), xEntry.getSize());
		}
		catch (IOException xException)
		{
			return null;
		}
	}
}
