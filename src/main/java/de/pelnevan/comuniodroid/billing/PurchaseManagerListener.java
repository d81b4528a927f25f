/*
 * Callbacks through which AndroidBilling reports setup, inventory query and purchase completion to
 * its listeners.
 */
package de.pelnevan.comuniodroid.billing;

public interface PurchaseManagerListener {
	void PurchaseManagerSetupFinished(final boolean p_Success, final String p_SetupText);
	void PurchaseManagerQueryInventoryFinished(final boolean p_Success, final String p_ErrorText);
	void PurchaseFinished(final boolean p_Success, final String p_SKUPurchased, final int deltaCoins);
}
