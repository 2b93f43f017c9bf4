// Stand-in for Google Play services' AutocompletePrediction (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String fullText;
    private final String query;

    AutocompletePrediction(String placeId, String primaryText, String fullText, String query) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.fullText = fullText;
        this.query = query;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The place's name, with the part that matches the query in the given style (if any). */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, matchStyle);
    }

    /** The address after the place's name, with the part that matches the query in the given style (if any). */
    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        String rest = fullText.startsWith(primaryText + ", ") ? fullText.substring(primaryText.length() + 2)
                : fullText.equals(primaryText) ? "" : fullText;
        return styled(rest, matchStyle);
    }

    /** The whole address, with the part that matches the query in the given style (if any). */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(fullText, matchStyle);
    }

    private CharSequence styled(String text, CharacterStyle matchStyle) {
        int start = matchStyle == null || query.isEmpty() ? -1
                : text.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        if (start < 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + query.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
