package com.velsatia.asura.tapjoy;

import com.velsatia.asura.Asura;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

/**
 * Flow: a points check reports the balance, the whole balance is spent, and the spend response
 * awards the spent amount in game.
 */
public class AsuraTapjoyNotifier implements TapjoyNotifier, TapjoyEarnedPointsNotifier, TapjoySpendPointsNotifier
{
	// static menner variables
	static private int s_iPointsSpent = 0;

	/**
	 * The callback from Tapjoy for when points are successfully updated.
	 * @param xCurrencyName the currency name
	 * @param iPointTotal the new total for currency
	 */
	public void getUpdatePoints(String xCurrencyName, int iPointTotal)
	{
		// set that cash value
		AsuraTapjoy.awardPoints(iPointTotal);
	}


	/**
	 * get updated points failed.
	 * @param error the Tapjoy error message
	 */
	public void getUpdatePointsFailed(String error)
	{
		Asura.OutputToDebugger.error("Tapjoy UpdatePoints error: " + error);
		// reset our point spend
		AsuraTapjoy.awardPoints(0);
	}


	/**
	 * The callback from Tapjoy for when points have been spent; awards them to
	 * the user.
	 * @param xCurrencyName the currency name
	 * @param iPointTotal the remaining points in balance (not used in body)
	 */
	public void getSpendPointsResponse(String xCurrencyName, int iPointTotal)
	{
		// Awards the recorded amount, not iPointTotal, which is the balance left after spending.
		AsuraTapjoy.awardTapjoyPoints(s_iPointsSpent);
		// Create the dialog message
		String xDialogMessage = AsuraTapjoy.getAwardMessage(s_iPointsSpent);
		Asura.displayToast(xDialogMessage);
		// Reset after each spend, made or failed, so the next spend awards only its own amount.
		s_iPointsSpent = 0;
	}


	/**
	 * The callback from Tapjoy for when spending points has failed.
	 * @param error the Tapjoy error message.
	 */
	public void getSpendPointsResponseFailed(String error)
	{
		Asura.OutputToDebugger.error("Tapjoy SpendPoints error: " + error);
		s_iPointsSpent = 0;
	}

	public void earnedTapPoints(int amount)
	{
		// nothing to do
	}


	/**
	 * Adds the specified points amount to the total number of points spent.
	 * @param iPoints the number of points.
	 */
	public void addToPointsSpent(int iPoints)
	{
		s_iPointsSpent += iPoints;
	}
}
