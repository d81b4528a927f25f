package com.lantano.adsmobusi;

import android.view.View;

/**
 * 
 * Delegado de aviso
 *
 */
public interface AdLantanoDelegate {

/***
 * 
 * Indica que se ha recibido un aviso
 * @param view es la vista que obtienes del anuncio, esta lista para integrarse a tu aplicacion
 */
	void didReceiveAd(View view);

	/**
	 * Indica el momento en el que un anuncio no fue recibido
	 */
	void didFailToReceiveAd();

	/**
	 * Indica que el usuario cerro el anuncio
	 */
	void didCloseAd();

}
