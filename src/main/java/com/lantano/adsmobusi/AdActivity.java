/*
 * Full-screen activity that loads the URL from the "click" intent extra into a JavaScript-enabled
 * WebView and overlays a close button in the top-right corner. An anonymous WebViewClient sends
 * store, market, phone and video links to an external app and finishes the activity, and loads
 * every other link in place. It also hides the view on load errors and re-shows it, with the
 * button raised, when a page finishes. The button image is decoded from an embedded Base64 string.
 * Tapping the button returns RESULT_OK with the launching intent and closes the activity.
 */
package com.lantano.adsmobusi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Actividad que muestra el anuncio en un WebView con un boton cerrar
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class AdActivity extends Activity implements View.OnClickListener {

      
	/**
	 * Shared by the WebViewClient callbacks to tell a page finish reached through navigation or
	 * redirect apart from a plain one.
	 */
	private boolean redirect = false;
	private boolean loadingFinished = false;
	/**
	 * Defaults to this activity and is replaced by the two-argument constructor; link handling
	 * starts intents through it and casts it to Activity to finish it.
	 */
	private Context contexto = this;
	
    private RelativeLayout layout;
	protected DisplayMetrics metrics;
	protected BannerNotification bn;
	private ImageView cerrar;
	/**
	 * Base64 text of the close-button image, turned into a Bitmap by setBase64Bitmap whenever
	 * crearBotonCerrar builds the button.
	 */
	private String x64 = "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoTWFjaW50b3NoKSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDozM0IwOUI1MkZDRjgxMUUyOTczMkJCRjZBMThGMkI3RCIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDozM0IwOUI1M0ZDRjgxMUUyOTczMkJCRjZBMThGMkI3RCI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjMzQjA5QjUwRkNGODExRTI5NzMyQkJGNkExOEYyQjdEIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjMzQjA5QjUxRkNGODExRTI5NzMyQkJGNkExOEYyQjdEIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+SEfOqgAAAt9JREFUeNrkmDFPW0EMgJ2nSgxMUbM8urSlBSbULR0y8gOyVSIqA1uzFqQs7JGgK+MbqILERH9AxgzJhjqFtrRZSpZUmRhYeLUjX3Deu/eSd3ehQbVkXUA53xf77nx2LgxDWGR5YjJpdfVFDoci6haPG6g+6jJ/5Qa1j9pF7aA2aby6+pXZG7ksHkSwpzhUUXdRn2dcq4caoB4j6B+ngAi2hMM+ak14yVTIu3XUQwS9tQZEuDc4nKGuOd5e31DfIeRF2pe8KXDbOLTnAAdss81rZAfEiR9waKAuzfGQku0GrzV7iPlXNR74RqlguE+nepD3XBD7JTkPVlaeWVOQDbKlkYDXTgbk03oWDSsZPDr6BOfnX2B9fcMYjuaSDbKlgRytzQyJHtyPHggFVy6XoVAowMnJZyNImkNzyQbZSoBcY4Y4IF/CtegM3/ehVCqN/zaBlHBKyCbZ1kiNWWIerOou4evr37Cz8x4Gg4ERpA6ObJFNsq2RZWa5P8WcW3+mpa+0hS4vu87miLT4knK38mBxWm4lg1k8aQEHzFKUId6aZS/NCmkJB5JJehBcQDqCGzOpPfgdP78yvTaUDIfD0ZjP523hSH7gHnytPOhnna3zJIE5ghszeeJogymk8pwU+p8F3JjJgwUXT7xyjdOXDKsMt2lalEwKsG+TW2VYZbhtcrdiUoBdWzg6EJXK9khN02JEuhKwYwunDkTWjJMiHQnYdAFnmhYTpBn1YM8FnCPI3oQHueIPXL5kLCED1YWQ9+Cx7rqhGsImt6ZBJtQ4N8wy+WDldkQ9dtb7fWi1WlbpSwdJNsm2RuqyNTJRdnLB8jWpLqFnuk36UluF4Pb2PkIY3um6DZuyJRKri7n0a+sqO6ohEp7pmcpO8pwGjqDeRlshj69w5/14KguXB5CqDm5qd4s9GcyxP0Nh3U2Ce/ztNw43GdhEPTB9lmnuuQM+rRf/RwtYA7qYTfR/IX8FGAA71Asl3Ia8BwAAAABJRU5ErkJggg==";
	protected String url;




	public AdActivity() {

	}
	
	public AdActivity(Context ctxPadre, BannerNotification bannerNotification) {
		contexto = ctxPadre;
		bn = bannerNotification;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before crearBotonCerrar runs, because that method converts every dp size
		// with metrics.density.
		metrics  = this.getResources().getDisplayMetrics();
		layout = new RelativeLayout(this);
		url = getIntent().getStringExtra("click");
		WebView web = new WebView(this);	
		web.getSettings().setGeolocationEnabled(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);
		
		// This button is added before the WebView, so it sits beneath it in child order until
		// onPageFinished calls bringToFront on cerrar.
		crearBotonCerrar();
		
		web.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				// A failed page is stopped and hidden; onPageFinished makes the view visible again
				// when a later load finishes.
				view.stopLoading();	
	        	view.setVisibility(View.INVISIBLE);
				
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String urlNewString) {
				// Marks that a navigation is under way, so the next onPageFinished takes the reset
				// branch instead of the black-background branch.
				redirect = true;
				if (!loadingFinished) {
					redirect = true;
				}

				loadingFinished = false;
	
				// The single | evaluates all four substring tests but gives the same result as ||;
				// any match hands the link to another app through ACTION_VIEW.
				if (urlNewString
					.contains("play.google") | urlNewString.contains("market") | urlNewString.contains("tel:") | urlNewString.contains("youtube")) {
				Uri uri = Uri.parse(urlNewString);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					// On success the activity held in contexto is finished; if no app can handle
					// the link, the exception is swallowed and the WebView keeps its current page.
					contexto.startActivity(intent);
					((Activity) contexto).finish();
				} catch (ActivityNotFoundException e) {
					// ninguna aplicacion puede abrir el enlace; se permanece en la pagina
				}

				} else {
		
					// Returning true below, after either branch, tells the WebView this code
					// handled the navigation itself.
					view.loadUrl(urlNewString);
				}
		
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				// Every page start sets redirect, so a finish that follows a start always takes
				// the else branch below.
				redirect = true;
				loadingFinished = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Re-shows the view in case onReceivedError hid it, then lifts the close button
				// above it.
				view.bringToFront();
				view.setVisibility(View.VISIBLE);
				cerrar.bringToFront();
				if (!redirect) {
					loadingFinished = true;
				}

				// Example: onPageStarted sets redirect true, so on finish loadingFinished stays
				// false and redirect is cleared; the black background is applied only when
				// redirect is already false at finish.
				if (loadingFinished && !redirect) {
				
					view.setBackgroundColor(0xFF000000);
				} else {
			 
					redirect = false;
				}

			}
		});
	
		layout.addView(web, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
        // The load starts after the WebView is attached to the layout, but before setContentView
        // puts the layout on screen.
        web.loadUrl(url);
		web.setEnabled(true);
		

		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		setContentView(layout, params);
		// Builds a second close button after the WebView was added, so it is above the WebView in
		// child order; the field cerrar now refers to this newer button.
		crearBotonCerrar();
	}

/**
 * 
 * Listener para boton cerrar
 */
	@Override
	public void onClick(View v) {		
		
		
	
		// Only the close button is given id 12 and this listener, so only it reaches the first
		// case; that case falls through into default's break.
		switch (v.getId()) {
		            
		case 12:
			Intent theIntent = getIntent();
			// Returns the same intent that launched the activity as the result data.
			setResult(Activity.RESULT_OK, theIntent);
			finish();
		default:
			break;
		}
	 
	}

/**
 * Asigna el listener de notificaciones del banner
 * @param b     listener de notificaciones
 */
	public void setBannerNotificationListener(BannerNotification b) {

		bn = b;
	}
	

/**
 * Genera ImageView para utilizar como boton cerrar 
 * 
 */
	protected void crearBotonCerrar() {
		RelativeLayout lay=layout;

		// Converts 50 dp to pixels, rounding to nearest; for density 2.0, 50*2.0+0.5 = 100.5,
		// truncated to 100 px.
		int  margenmax = (int) (50 * metrics.density + 0.5f);
		
		cerrar = new ImageView(this);
		cerrar.setId(12);
		cerrar.setBackgroundColor(Color.TRANSPARENT);
		cerrar.setImageBitmap(setBase64Bitmap(x64));
		cerrar.setEnabled(true);
		cerrar.setVisibility(View.VISIBLE);
		
		// Uneven padding (17 dp left and bottom, 5 dp top and right) pushes the image toward the
		// top-right of its square; at density 2.0 that is 34 and 10 px.
		cerrar.setPadding((int) (17 * metrics.density + 0.5f), (int) (5 * metrics.density + 0.5f), (int) (5 * metrics.density + 0.5f), (int) (17 * metrics.density + 0.5f));

		cerrar.setScaleType(ImageView.ScaleType.FIT_XY);
	
		cerrar.setOnClickListener(this);
		// Fades the button from fully transparent to opaque over 400 ms, starting at once.
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(400);
		alpha.setStartOffset(0);
		cerrar.startAnimation(alpha);
	
		// Square box of margenmax pixels aligned to the parent's right edge; with no vertical rule
		// it sits at the top, and the margins below are all zero.
		RelativeLayout.LayoutParams  ls=new RelativeLayout.LayoutParams(margenmax,margenmax);
		ls.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ls.setMargins(0, (int) (0 * metrics.density), (int) (0 * metrics.density), 0);
		
		lay.addView(cerrar, ls);
	}
		
/**
 * convierte a bitmap una imagen codificada 
 * @param image parametro String: texto en  Base64
 * @return Bitmap : 
 */
	protected Bitmap setBase64Bitmap(String image) {
		// BitmapFactory returns null if the decoded bytes are not a readable image, in which case
		// setImageBitmap shows nothing.
		byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
		Bitmap resized = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		return resized;
	}

}
