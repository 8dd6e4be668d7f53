package com.velsatia.asura;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Carries a guid so that button clicks can be routed back to the dialog that was opened.
 */
class AsuraAlertDialog extends AlertDialog
{

	//Unique identifier for this message box (so you can tell which box a button press came from, if you open several at once).
	private int  m_iGuid;

	protected AsuraAlertDialog(Context context) {
		super(context);
	}

	protected AsuraAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	protected AsuraAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public void setGuid(int iGuid)
	{
		m_iGuid = iGuid;
	}

	public int getGuid()
	{
		return(m_iGuid);
	}
}
