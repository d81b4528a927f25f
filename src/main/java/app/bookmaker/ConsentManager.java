/*
 * Wraps the Google User Messaging Platform: the constructor requests a consent info update and, if
 * a form is available, loads and shows it through ConsentFormCallback and ConsentDismissCallback,
 * which reload it after each dismissal until consent is obtained. The static checks read the IAB
 * TCF strings kept in the default SharedPreferences, where each purpose or vendor is one '0' or
 * '1' character. hasBasicConsent and hasPersonalizedConsent need consent for some purposes,
 * consent or legitimate interest for others, and vendor 755's matching bit in both cases.
 * isConsentAllowed and hasVendorConsent look up a single position.
 */
package app.bookmaker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

import de.pelnevan.comuniodroid.Logging;
import androidx.preference.PreferenceManager;

public class ConsentManager {

	/**
	 * Used to load every form, and as the fallback for showing when a caller passes a null
	 * activity.
	 */
	final Activity activity;
	private final ConsentInformation consentInfo;

	public ConsentManager(Activity activity_) {

		activity = activity_;

		// Registers one hashed test device id, and the request does not tag users as under the age
		// of consent.
		ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
				.addTestDeviceHashedId("7FB3CAD624F89C0AC7BB04B25BF902B7")
				.build();
		ConsentRequestParameters params = new ConsentRequestParameters
				.Builder()
				.setTagForUnderAgeOfConsent(false)
				.setConsentDebugSettings(debugSettings)
				.build();
		consentInfo = UserMessagingPlatform.getConsentInformation(activity);
		// Runs asynchronously; consentInfo is assigned first because the success listener reads
		// it.
		consentInfo.requestConsentInfoUpdate(
				activity,
				params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {

					@Override
					public void onConsentInfoUpdateSuccess() {

						// Only an available form is loaded; loadConsentForm repeats this check and
						// also skips when consent was already obtained.
						if (consentInfo.isConsentFormAvailable()) {
							loadConsentForm(false, activity);
						}
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {

					@Override
					public void onConsentInfoUpdateFailure(FormError requestConsentError) {
						// update failures are ignored
					}
				});

	}

	/**
	 * True only when purpose 1 has consent together with vendor 755's consent bit, and each of
	 * purposes 2, 7, 9 and 10 has either consent with vendor consent or legitimate interest with
	 * vendor legitimate interest.
	 */
	public static boolean hasBasicConsent(Context ctx) {


		// Missing keys read as empty strings, so every bit check fails and the result is false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ctx.getApplicationContext() );

		String purposeConsents =
				prefs.getString("IABTCF_PurposeConsents", "");
		String vendorConsents =
				prefs.getString("IABTCF_VendorConsents", "");
		String vendorInterests =
				prefs.getString("IABTCF_VendorLegitimateInterests", "");
		String purposeInterests =
				prefs.getString("IABTCF_PurposeLegitimateInterests", "");



		// isBitSet is one-based, so 755 reads the character at index 754.
		boolean googleId755CP = isBitSet(vendorConsents, 755);
		boolean googleId755LI = isBitSet(vendorInterests, 755);


		List<Integer> checkConsentPurposes = new ArrayList<>();


		checkConsentPurposes.add(1);


		List<Integer> checkLiPurposes = new ArrayList<>();


		checkLiPurposes.add(2);
		checkLiPurposes.add(7);
		checkLiPurposes.add(9);
		checkLiPurposes.add(10);


		if (!hasConsentFor(checkConsentPurposes, purposeConsents,
				googleId755CP)) {
			return false;
		}

		if (!hasConsentOrInterestFor(checkLiPurposes, purposeConsents,
				purposeInterests, googleId755CP, googleId755LI)) {
			return false;
		}



		return true;
	}

	/**
	 * Same as hasBasicConsent, except that purposes 3 and 4 also need consent.
	 */
	public static boolean hasPersonalizedConsent(Context ctx) {


		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ctx.getApplicationContext() );

		String purposeConsents =
				prefs.getString("IABTCF_PurposeConsents", "");
		String vendorConsents =
				prefs.getString("IABTCF_VendorConsents", "");
		String vendorInterests =
				prefs.getString("IABTCF_VendorLegitimateInterests", "");
		String purposeInterests =
				prefs.getString("IABTCF_PurposeLegitimateInterests", "");



		boolean googleId755CP = isBitSet(vendorConsents, 755);
		boolean googleId755LI = isBitSet(vendorInterests, 755);


		List<Integer> checkConsentPurposes = new ArrayList<>();
		checkConsentPurposes.add(1);
		checkConsentPurposes.add(3);
		checkConsentPurposes.add(4);


		List<Integer> checkLiPurposes = new ArrayList<>();
		checkLiPurposes.add(2);
		checkLiPurposes.add(7);
		checkLiPurposes.add(9);
		checkLiPurposes.add(10);


		if (!hasConsentFor(checkConsentPurposes, purposeConsents,
				googleId755CP)) {
			return false;
		}

		if (!hasConsentOrInterestFor(checkLiPurposes, purposeConsents,
				purposeInterests, googleId755CP, googleId755LI)) {
			return false;
		}



		return true;
	}

	/**
	 * Simple Bit-Set/Unset check on string
	 *
	 * @param consentString The binary string to check
	 * @param index         One-based index of the char to check
	 * @return True if the char is '1', false otherwise
	 */
	private static boolean isBitSet(String consentString, int index) {

		if (consentString == null) {
			return false;
		} else {
			if (consentString.length() < index) {
				return false;
			}
		}

		return consentString.charAt(index - 1) == '1';
	}

	/**
	 * Every purpose bit must be '1'; the first one that is not gets logged and ends the check, and
	 * the vendor flag decides only after all purposes pass.
	 */
	private static boolean hasConsentFor(List<Integer> purposes,
	                                     String purposeConsentString, boolean hasVendorConsent) {

		for (Integer p : purposes) {
			if (!isBitSet(purposeConsentString, p)) {
				Logging.Write("AdmobIAB","hasConsentFor: denied for purpose #"+p);
				return false;
			}
		}

		return hasVendorConsent;
	}

	/**
	 * Either legal basis is enough for a purpose, but each must match its vendor flag; e.g.
	 * purpose 7 with its legitimate interest bit set, hasVendorLi false and no consent bit fails.
	 */
	private static boolean hasConsentOrInterestFor(List<Integer> purposes,
	                                               String purposeConsentString, String purposeLiString,
	                                               boolean hasVendorConsent, boolean hasVendorLi) {
		for (Integer p : purposes) {
			boolean purposeLegitimateInterestGood =
					isBitSet(purposeLiString, p) && hasVendorLi;
			boolean purposeConsentGood =
					isBitSet(purposeConsentString, p) && hasVendorConsent;
			if (!purposeLegitimateInterestGood && !purposeConsentGood) {

				Logging.Write("AdmobIAB","hasConsentOrLegitimateInterestFor: denied for #"+p);
				return false;
			}
		}

		return true;
	}

	/**
	 * position is zero-based, unlike isBitSet. A string too short to reach position counts as
	 * allowed unless IABTCF_gdprApplies is 1, so with nothing stored the answer is true.
	 */
	public static boolean isConsentAllowed(Activity activity, String key, int position) {

		if( activity == null) {
			return false;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( activity );

		boolean protectedByGDPR = prefs.getInt("IABTCF_gdprApplies", 0)==1;

		String consent = prefs.getString(key, "");
		if (consent.length() > position) {
			return Character.toString(consent.charAt(position)).equals("1");
		}

		return !(protectedByGDPR); 
	}

	/**
	 * Turns the one-based vendor id into a zero-based position; either consent or legitimate
	 * interest is enough.
	 */
	public static boolean hasVendorConsent(Activity activity, int vendorId) {


		return isConsentAllowed(activity, "IABTCF_VendorConsents", vendorId - 1)
				|| isConsentAllowed(activity, "IABTCF_VendorLegitimateInterests", vendorId - 1);
	}

	/**
	 * fromOnClick true shows the form even after consent was obtained, while false skips it then.
	 * The form loads against the stored activity, and activity_ is only passed on for showing.
	 */
	public void loadConsentForm(boolean fromOnClick,final Activity activity_) {


		if (!consentInfo.isConsentFormAvailable()) {
			return;
		}

		if (!fromOnClick && consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
			return;
		}

		UserMessagingPlatform.loadConsentForm(
				activity,
				new ConsentFormCallback(this,activity_),
				new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
					@Override
					public void onConsentFormLoadFailure(FormError loadAndShowError) {

						// Load failures are only logged, with no retry.
						Logging.Write("IAB","consent form error");
					}
				});
	}
}
