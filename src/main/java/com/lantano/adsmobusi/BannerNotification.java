/*
 * Callbacks through which an ad view reports load results, clicks, closes and interstitial exit.
 */
package com.lantano.adsmobusi;

import android.view.View;

/**
 * 
 * Notificaciones  
 *
 */
interface BannerNotification {
	
	void didReceivefail();
	void didReceivedAd(final View ad);
	void didUserClickAd(final int format);
	void didUserCloseAd(final int format);
	void didOutIntersticial() ;
	


}
