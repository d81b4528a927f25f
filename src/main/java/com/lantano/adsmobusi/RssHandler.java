/*
 * Builds an AdInfo from SAX events. startElement creates a new AdInfo at each Ad tag and resets
 * buffer, characters appends text to sbTexto and buffer, and endElement copies the gathered text
 * into the setter matching the closing tag. sbTexto is emptied after each closing tag inside an
 * ad, while buffer holds only text since the latest opening tag, so Resource reads buffer and the
 * other fields read sbTexto. startDocument must run before any text arrives because it creates
 * sbTexto.
 */
package com.lantano.adsmobusi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {

	
	private  AdInfo currentAd;
	
	private StringBuilder sbTexto;

	private StringBuffer buffer;

	/**
	 * Returns the AdInfo of the last Ad element seen, since each new Ad replaces it, or null if
	 * there was none.
	 */
	public AdInfo getAds() {
		return currentAd;
	}
		
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		super.characters(ch, start, length);
		
		// Text before the first Ad tag is not kept in sbTexto.
		if(currentAd != null){
			//SI HAY UN anuncio LOS CARACTERES SE AÑADEN A SB
			sbTexto.append(ch, start, length);
		}
		
		//PASAR CARACTERES A UN STRING
		String readChars = new String(ch, start, length);

		if(buffer != null)
			buffer.append(readChars);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
	
		super.endElement(uri, localName, name);

		if(currentAd != null){
			if (localName.equals("Format")) {
				
				currentAd.setFormat(sbTexto.toString().trim());	    		
	    		
	    	}else if (localName.equals("Image")) {
	    		
	    		currentAd.setImage(sbTexto.toString().trim());
	    		
	    	}else if (localName.equals("Resource")) {
				
				//PRIMERO COMPRUEBO SI EXISTE EL VALOR O NO
				if(buffer.toString().trim().length() > 10){
				//VALIDACION PARA EL RESOURCE RICH: ESCAPA < > = ' " CON BARRA INVERTIDA
					
				String res = buffer.toString().trim();
					String resFinal = "";
					int cuenta = 0;
					int l = 0;
					// Puts a backslash before every < > = ' or " from index l+1 up to the
					// ninth-last character. A ' right after ( or right before ) is skipped. cuenta
					// marks where the next copied slice begins, so each escaped character starts
					// the following slice. l is 30 on both branches, so index 31 is the first that
					// can be escaped.
					for (int u = 0; u < res.length(); u++) {
						
						
						String r="<script language=\"JavaScript\">";
						if(res.length() < 31 || res.substring(0,31).contains("document"))
						l=30;
							else
						l=r.length();
						
						if (u>l  && u<res.length()-9) {
							if (res.substring(u,u+1).equals("<")||res.substring(u,u+1).equals(">")||res.substring(u,u+1).equals("=")||res.substring(u,u+1).equals("'")||res.substring(u,u+1).equals("\"")) {
								
								
								if(res.substring(u,u+1).equals("'")&&(res.substring(u-1,u).equals("(")||res.substring(u+1,u+2).equals(")"))){
									
								}else{
									String p = res.substring(cuenta, u);			
									resFinal += p+"\\";
									cuenta = u;
								}
								
							}
						}
					}
					// Short content, or content whose first 31 characters contain "document", gets
					// its escaped text plus everything from the last escape point onward.
					if(res.length() < 31 || res.substring(0,31).contains("document")){
						resFinal += res.substring(cuenta, res.length());
						currentAd.setResource(resFinal);
						}
						else{
							//ENVUELVE EL CONTENIDO DEL SCRIPT EN document.write
							String r="<script language=\"JavaScript\">";
							// Otherwise the first 30 characters stay as they are. The rest of the
							// escaped text goes inside document.write("...>"); and then res from
							// one past cuenta is appended.
							String t = resFinal.substring(0,r.length());
							t += "document.write(\""+resFinal.substring(r.length(),resFinal.length())+">\");";
							resFinal =t;
							
							
							t = res.substring(cuenta+1, res.length());
							resFinal += t;
							currentAd.setResource(resFinal);
						}
					
				}
	    		
	    	}else if (localName.equals("Click")) {
	    		
	    		String urlTotal = sbTexto.toString().trim();
	    		currentAd.setClickFinal(urlTotal);
				
				
	    	}else if (localName.equals("Pixel")) {
	    		
	    		currentAd.setPixel(sbTexto.toString());
	    		
	    	}
	    	else if (localName.equals("Height")) {
	    		
	    		currentAd.setHeight(sbTexto.toString());
	    		
	    	}
	    	else if (localName.equals("Width")) {
	    		
	    		currentAd.setWidth(sbTexto.toString());
	    		
	    	}else if(localName.equals("Ad")){
	    					    		
	    		
	    	}
			
			// Emptied after every closing tag inside an ad so the next field starts with no text.
			sbTexto.setLength(0);
			
		}
	}
	
	@Override
	public void startDocument() throws SAXException {
	
		super.startDocument();
		
		sbTexto = new StringBuilder();
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		
		super.startElement(uri, localName, name, attributes);
		
		buffer = new StringBuffer();
		
		if(localName.equals("Ad")){
			currentAd = new AdInfo();			
		}
		
	}
}
