/*
 * Queues downloads of player and club pictures with LoadImageScheduler and returns at once, each
 * request naming a cache file and a cache lifetime.
 */
package de.pelnevan.comuniodroid.data;

import android.widget.ImageView;

import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.DomainInfo;
import de.pelnevan.comuniodroid.LoadImageScheduler;
import de.pelnevan.comuniodroid.PendingRequest;
import de.pelnevan.comuniodroid.State;

public class ImageFetch {
	public static void LoadPlayerImageToView(int playerId, ImageView v, int timeout) {
		if (playerId<=0||
			v==null||
			ComunioParser.domainInfo==null||
			State.accountInfo==null||
			State.accountInfo.getDomain()==null)
			return;
		String url=ComunioParser.domainInfo.imageLocation(State.accountInfo.getDomain());
		PendingRequest r = new PendingRequest(v,url,playerId);
		// The p prefix keeps player cache files apart from club files, which use the bare id.
		r.SetCacheFile("p" + playerId + ".dat",timeout);
		
		// Narrow views load a smaller bitmap: below 75 px width the factor is 4, below 150 px it
		// is 2, and wider views keep the request's default.
		if (v.getLayoutParams().width<75) r.downsamplingfactor=4;
		else if (v.getLayoutParams().width<150) r.downsamplingfactor=2;
		
		LoadImageScheduler.AddImageRequest(r);
	}
	
	public static void LoadTeamImageToView(int teamId, ImageView v, int age) {
		if (teamId<=0||
				v==null||
				State.accountInfo==null||
				State.accountInfo.getDomain()==null)
				return;
			String url="https://"+State.accountInfo.getDomain()+"/clubImg.phtml/"+teamId+".gif?size=150";
			// every domain except wintercomunio uses the team image domain
			if(!State.accountInfo.getDomain().equals("www.wintercomunio.com")){
				url = "https://"+new DomainInfo().teamImgDomain(State.accountInfo.getDomain())+"/clubs/"+teamId+"/logo?size=b";
			}
			
			PendingRequest r = new PendingRequest(v,url);
			// age in days, converted to milliseconds
			r.SetCacheFile(teamId + ".dat",age*24L*60*60*1000);
			LoadImageScheduler.AddImageRequest(r);
	}
}
