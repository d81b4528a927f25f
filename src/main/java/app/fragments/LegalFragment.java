package app.fragments;

import account.AccountInfo;

import app.bookmaker.TrackedLinkStarter;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.R;

import java.util.Locale;

public class LegalFragment extends BaseFragment {
    {pageIndex = R.id.subnav_legal;}

    @Override
    public void onContentReady() {
        // Until onCreateView has called setReloadRequired(true), no banner is added.
        if (!reloadRequired) return;
        BaseAdActivity a = (BaseAdActivity)getActivity();
        if (a == null) return;
        ViewGroup vg = (ViewGroup)a.findViewById(R.id.holder_home);
        if (vg != null) a.addDefaultBanner(vg);
    }

    /**
     * Copies the current configuration, sets the locale on the copy and reads resources from a
     * configuration context built from it. Strings are then looked up in that language while the
     * fragment's own resources keep their locale. For example, "es" yields the Spanish string
     * variants where they exist.
     */
    Resources localizedResources(Context context, String languageCode) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Configuration localizedConfiguration = new Configuration(configuration);
        localizedConfiguration.setLocale(new Locale(languageCode));
        return context.createConfigurationContext(localizedConfiguration).getResources();
    }

    /**
     * Suffixes are checked in this order and anything else falls back to "en": "league.com.tr"
     * gives "tr", "x.es" gives "es", "x.com" gives "en". dom must not be null, because endsWith
     * would throw.
     */
    String languageForDomain(String dom) {
        if (dom.endsWith("com.tr")) return "tr";
        if (dom.endsWith(".es")) return "es";
        if (dom.endsWith(".de")) return "de";
        return "en";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setReloadRequired(true);
        View v = inflater.inflate(R.layout.fragment_legal, container, false);

        // Without a host activity, the inflated layout is returned with no text or listeners set.
        if ((BaseAdActivity)getActivity() == null) return v;
        AppSession.detectLanguage();

        // The session language code is kept only on the fallback path. There it still decides,
        // further down, whether the terms button is hidden.
        String language = AppSession.languageCode;
        Context context = getContext();
        AccountInfo user = AppSession.currentUser;
        Resources localizedResources;

        // Both a user and a context are needed to derive the language from the account domain and
        // to build localized resources.
        if (user != null && context != null) {
            language = languageForDomain(user.getDomain());
            localizedResources = localizedResources(context, language);
        } else {
            localizedResources = getResources();
        }

        TextView title = (TextView)v.findViewById(R.id.tv_subfragment_title);
        title.setText(localizedResources.getText(R.string.legal_copyright_title));

        TextView text = (TextView)v.findViewById(R.id.tv_subfragment_content);
        text.setText(localizedResources.getText(R.string.legal_copyright_content));

        Button buttonCopyright = (Button)v.findViewById(R.id.button_copyright);
        buttonCopyright.setOnClickListener(new TrackedLinkStarter(getContext(),
                localizedResources.getString(R.string.legal_url_copyright),
                11));

        Button buttonLicence = (Button)v.findViewById(R.id.button_licence);
        buttonLicence.setOnClickListener(new TrackedLinkStarter(getContext(),
                localizedResources.getString(R.string.legal_url_licence),
                11));

        Button buttonTerms = (Button)v.findViewById(R.id.button_terms);
        // The terms button is hidden for a "tr" language, for example a domain ending in "com.tr",
        // but it still gets a listener below.
        if (language.startsWith("tr")) buttonTerms.setVisibility(View.GONE);
        buttonTerms.setOnClickListener(new TrackedLinkStarter(getContext(),
                localizedResources.getString(R.string.legal_url_terms),
                11));

        Button buttonPrivacy = (Button)v.findViewById(R.id.button_legal_privacy);
        buttonPrivacy.setOnClickListener(new TrackedLinkStarter(getContext(),
                localizedResources.getString(R.string.legal_url_privacy),
                11));

        return v;
    }
}
