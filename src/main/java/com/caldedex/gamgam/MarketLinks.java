package com.caldedex.gamgam;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store the app is published in (a build setting, Google Play by default) and
 * how its links are opened.
 */
public class MarketLinks {
    enum Store { GOOGLE_PLAY, AMAZON, ALTERNATIVE }

    static Store store = Store.GOOGLE_PLAY;

    static boolean isAmazon() {
        return store == Store.AMAZON;
    }

    static boolean isAlternativeStore() {
        return store == Store.ALTERNATIVE;
    }

    /**
     * Maps a Google Play sublink to Amazon's form: details?id=P gives android?p=P, search?q=Q gives
     * android?s=Q, developer?id=D or dev?id=D gives android?s=D&showAll=1, anything else "".
     */
    static String toAmazonLink(String sublink) {
        if (sublink.startsWith("details?id="))
            return "android?p=" + sublink.substring("details?id=".length());
        if (sublink.startsWith("search?q="))
            return "android?s=" + sublink.substring("search?q=".length());
        if (sublink.startsWith("developer?id="))
            return "android?s=" + sublink.substring("developer?id=".length()) + "&showAll=1";
        if (sublink.startsWith("dev?id="))
            return "android?s=" + sublink.substring("dev?id=".length()) + "&showAll=1";
        return "";
    }

    /** The alternative store's address for the sublink, or "" when the app names no such store. */
    static String getAlternativeStoreUrl(Context context, String sublink) {
        String base = context.getString(R.string.alternative_store_url);
        return base.length() > 0 ? base + sublink : "";
    }

    /** Opens url, or alt when nothing handles url; a toast tells when neither opens. */
    static void openUrl(Context context, String url, String alt) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alt)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
