/*
 * Abstract hook that maps a file name to an AssetFileDescriptor.
 */
package com.velsatia.asura;

import android.content.res.AssetFileDescriptor;

public abstract class AsuraAssetFileDescriptorAccessor
{
	public abstract AssetFileDescriptor getAssetFileDescriptor(String szFilename);
}
