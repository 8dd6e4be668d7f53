/*
 * Shows a non-cancelable alert dialog on the UI thread and reports the pressed button, with the
 * caller's guid, to native OnButtonClicked. Up to three non-empty names fill the positive,
 * negative and neutral slots and map back to indices 0, 1 and 2. If no name is added, a single
 * "Ok" button reports index 0.
 */
package com.velsatia.asura;

import android.content.DialogInterface;

public class AsuraDialogBox
{
	/**
	 * Matches the three button slots below; names past it are not shown.
	 */
	static int MAX_PLATFORM_BUTTONS = 3;

	/**
	 * Returns at once, and the dialog is built later on the UI thread, which is why every argument
	 * is final.
	 */
	public static void Open(final int iGuid, final String xTitle, final String xBody, final String[] xButtonNames)
	{
		//----
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				AsuraAlertDialog xDialog = new AsuraAlertDialog(Asura.getMainActivity());

				xDialog.setTitle(xTitle);
				xDialog.setMessage(xBody);
				xDialog.setGuid(iGuid);
				// Back presses and outside touches cannot close it, so it goes away through a
				// button press.
				xDialog.setCancelable(false);

				//----
				int[] aiButtonIndex = {	android.app.AlertDialog.BUTTON_POSITIVE,
										android.app.AlertDialog.BUTTON_NEGATIVE,
										android.app.AlertDialog.BUTTON_NEUTRAL};

				boolean bAddedAnyButtons = false;

				// An empty name leaves its slot empty but keeps its index. For example, {"Yes",
				// "", "Maybe"} adds positive and neutral buttons that report 0 and 2.
				for (int i = 0; i < Math.min(xButtonNames.length, MAX_PLATFORM_BUTTONS); i++)
				{
					if (xButtonNames[i].length() > 0)
					{
						xDialog.setButton(aiButtonIndex[i], xButtonNames[i], new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// The guid is read from the dialog that was clicked, so several
								// open boxes each report their own id.
								AsuraAlertDialog xDialog = (AsuraAlertDialog)dialog;

								//----
								//To match with the index of the button array we pass to AsuraLib
								int iIndex = 0;
								switch (which)
								{
									case android.app.AlertDialog.BUTTON_POSITIVE:
										iIndex = 0;
										break;
									case android.app.AlertDialog.BUTTON_NEGATIVE:
										iIndex = 1;
										break;
									case android.app.AlertDialog.BUTTON_NEUTRAL:
										iIndex = 2;
										break;
								}

								AsuraDialogBox.OnButtonClicked(iIndex, xDialog.getGuid());
							}
						});

						bAddedAnyButtons = true;
					}

				}

				//----
				if (bAddedAnyButtons == false)
				{
					Asura.OutputToDebugger.info("AsuraDialogBox: Opening with default button");
					//We should always be passing buttons ...
					xDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							AsuraAlertDialog xDialog = (AsuraAlertDialog)dialog;
							AsuraDialogBox.OnButtonClicked(0, xDialog.getGuid());
						}
					});
				}

				xDialog.show();
			}
		});
	}

	public static native void OnButtonClicked(int iIndex, int iGuid);
}
