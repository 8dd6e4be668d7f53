package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Plain stand-in for the Play expansion downloader library (not served here): a client's link to
 * the download service.
 */
public interface IStub
{
	void connect(Context xContext);

	void disconnect(Context xContext);

	Messenger getMessenger();
}
