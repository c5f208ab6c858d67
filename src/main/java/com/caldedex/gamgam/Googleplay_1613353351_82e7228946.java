/*
 * Opens an app store page for a sublink read from string resources, trying the MarketLinks Amazon
 * check, then the alternative-store check, then Google Play, and showing a toast when no Amazon id
 * can be derived.
 */
package com.caldedex.gamgam;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1613353351_82e7228946 {
    public Googleplay_1613353351_82e7228946() {
    }

    public void runIntent(Context context) {
        final String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1613353351_82e7228946_sublink);

        if (MarketLinks.isAmazon()) {
            String asin = MarketLinks.toAmazonLink(sublink);
            if (asin.length() > 0) {
                MarketLinks.openUrl(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isAlternativeStore()) {
            String storeUrl = MarketLinks.getAlternativeStoreUrl(context, sublink);
            // A null or empty store URL opens nothing and shows no message.
            if (storeUrl != null && !storeUrl.equals(""))
                MarketLinks.openUrl(context, storeUrl, storeUrl);
        } else {

            String url = "market://" + sublink;
            String alt = "http://play.google.com/store/";
            // A sublink starting with details? or developer? gets apps/ added after the store
            // path, one starting with dev? switches to https with apps/, and any other is appended
            // to the store path directly.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                alt += "apps/";
            else if (sublink.startsWith("dev?"))
                alt = "https://play.google.com/store/apps/";
            alt += sublink;

            MarketLinks.openUrl(context, url, alt);
        }
    }
}
