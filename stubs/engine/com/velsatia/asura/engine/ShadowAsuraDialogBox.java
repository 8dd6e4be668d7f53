package com.velsatia.asura.engine;

import com.velsatia.asura.AsuraDialogBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: AsuraDialogBox's native method (see Engine). */
@Implements(AsuraDialogBox.class)
public class ShadowAsuraDialogBox
{
	@Implementation protected static void OnButtonClicked(int iIndex, int iGuid) { Engine.log("AsuraDialogBox.OnButtonClicked", iIndex, iGuid); }
}
