/*
 * Posts a local notification when an alarm broadcast arrives and, if entries remain, sets the next
 * alarm, so one chain of alarms walks through parallel arrays of titles, subtitles, ticker texts,
 * data and fire times. Each received intent carries those arrays plus a 1-based position;
 * onReceive skips entries whose successor is already due, shows the current title with the
 * subtitles gathered so far, and hands AlarmManager a copy of the intent with the position
 * advanced. Every displayed text first passes through ensure, which decodes numeric character
 * references with ConvertEntities. Below API 17, ensure also wraps each code point that isEmoji
 * accepts in a span drawn with a bundled font from FontProvider.
 */
package com.evritor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;

import java.io.StringWriter;

/// NOTIFICATION SCHEDULER START

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Log tag for the one error log written in onReceive when handling a broadcast fails.
     */
    private static final String TAG = "AlarmReceiver";
    /**
     * Extra names for the alarm intent: onReceive reads them and writes them again on the intent
     * for the next alarm, so a caller that starts a chain must use the same names and value types.
     */
    public static final String COUNT_KEY = "count";
    public static final String TITLES_KEY = "titles";
    public static final String SUBTITLES_KEY = "subtitles";
    public static final String TICKER_TEXT_KEY = "tickerText";
    public static final String DATA_KEY = "data";
    /**
     * Fire times are compared with System.currentTimeMillis() and handed to AlarmManager as RTC
     * times, so they are wall-clock milliseconds since the epoch, indexed like titles.
     */
    public static final String FIRE_TIME_KEY = "fireTimes";
    public static final String SMALL_ICON_KEY = "smallIcon";
    public static final String LARGE_ICON_KEY = "largeIcon";
    /**
     * The request code serves as the request code of both PendingIntents and as the notification
     * id, so every alarm in one chain updates the same notification and the same pending intents.
     */
    public static final String REQUEST_CODE_KEY = "requestCode";
    /**
     * Class name of the activity started on tap, resolved inside this app's own package.
     */
    public static final String LAUNCH_CLASS_KEY = "launchClass";
    public static final String SECONDS_FROM_NOW_KEY = "secondsFromNow";
    /**
     * ConvertEntities accepts a reference whose body, the text between '&' and ';', is 2 to 6
     * characters long. MIN_ESCAPE - 1 is also where its scan starts, so the first character tested
     * as '&' is at index 0.
     */
    private static final int MIN_ESCAPE = 2;
    private static final int MAX_ESCAPE = 6;


    //emoji compatability function
    private static class FontProvider {
        /**
         * Shared instance, created on the first getInstance call and returned unchanged by every
         * later call, whatever context those calls pass.
         */
        private static FontProvider mInstance;

        /**
         * Asset path of the bundled font. It is read once, in the constructor, and only when
         * ensure finds an emoji on an older platform.
         */
        private static final String PATH_EMOJI = "fonts/AndroidEmoji.ttf";
        private Typeface mFontEmoji;

        /**
         * Loads the typeface at construction. If loading throws, the exception reaches
         * getInstance's caller and mInstance stays null, so the next call tries again.
         */
        private FontProvider(Context pContext) {
            mFontEmoji = Typeface.createFromAsset(pContext.getAssets(), PATH_EMOJI);
        }

        public static FontProvider getInstance(Context pContext) {
            // Only the first successful call loads the font, through the application context's
            // assets; the context itself is not stored.
            if(mInstance == null)
                mInstance = new FontProvider(pContext.getApplicationContext());

            return mInstance;
        }

        public Typeface getFontEmoji() { return mFontEmoji; }

    }

    /**
     * A span that switches the paint to one typeface for both measuring and drawing, and fakes any
     * bold or italic that the surrounding text asked for but the typeface lacks.
     */
    private static class CustomTypefaceSpan extends MetricAffectingSpan {
        /**
         * Assumed non-null, since apply calls getStyle on it; ensure takes it from
         * FontProvider.getFontEmoji.
         */
        private final Typeface mTypeface;

        public CustomTypefaceSpan(final Typeface typeface) {
            mTypeface = typeface;
        }

        private void apply(final Paint paint) {
            Typeface oldTypeface = paint.getTypeface();
            // A paint with no typeface counts as style 0, so nothing is faked for it.
            int oldStyle = (oldTypeface == null) ? 0 : oldTypeface.getStyle();
            // fakeStyle keeps the style bits the old paint had that the new typeface does not
            // supply. Example: BOLD_ITALIC text (3) with a NORMAL typeface (0) gives 3 & ~0 = 3,
            // so fake bold and a skew are both applied; with a BOLD typeface it gives 3 & ~1 = 2,
            // so only the skew is applied.
            int fakeStyle = oldStyle & ~mTypeface.getStyle();

            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0) {
                // A negative horizontal skew slants glyphs to the right, which imitates italic for
                // a typeface without an italic style.
                paint.setTextSkewX(-0.25f);
            }

            // The typeface is set last; the fake bold and skew flags set above stay on the same
            // paint and apply to it.
            paint.setTypeface(mTypeface);
        }

        /**
         * Drawing and measuring get the same change, so widths measured during layout match the
         * glyphs that are drawn.
         */
        @Override
        public void updateDrawState(final TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(final TextPaint paint) {
            apply(paint);
        }
    }

    // Decodes numeric character references such as &#65; or &#x41;
    public static String ConvertEntities(String message){
        String msg = message;
        // copyStart is the first input character not yet copied to stringBuffer; everything before
        // it has been copied or replaced by a decoded character.
        int copyStart  = 0;
        final int length = msg.length();
        // i always points one past a candidate '&', because the loop tests charAt(i - 1); starting
        // at 1 makes index 0 the first character tested.
        int i = MIN_ESCAPE - 1;
        // Created on the first decoded reference only. Until then nothing is copied, so input
        // without any decodable reference comes back as the same String with no buffer allocated.
        StringWriter stringBuffer = null;
        while (true) {
            // Steps past characters that are not '&'. A '&' in the last position leaves i equal to
            // length, which ends the scan on the next test.
            if (i < length && msg.charAt(i - 1) != '&') { i++;continue; }
            // End of input: appends the tail after the last decoded reference, or returns msg as
            // it came if nothing was decoded. An empty string ends here at once, since i = 1 is
            // not below length 0; a null message has already thrown at msg.length().
            if (i >= length)
            {
                if (stringBuffer != null){
                    stringBuffer.append(msg.substring(copyStart, length));
                    msg = stringBuffer.toString();
                }
                return msg;
            }
            // j stops at the first ';' after i, at the end of input, or at i + MAX_ESCAPE + 1 = i
            // + 7, whichever comes first, so an accepted body msg[i, j) holds 2 to 6 characters.
            int j;
            for (j = i;
                 j < length && j < i + MAX_ESCAPE + 1 && msg.charAt(j) != ';';
                 j++) {
            }
            // Rejects a candidate with no ';' before the end of input, a body shorter than
            // MIN_ESCAPE, or no ';' within reach; scanning then resumes one character later. The
            // cap means hex references reach at most 4 digits ("&#xFFFF;") and decimal ones at
            // most 5 ("&#99999;").
            if (j == length || j < i + MIN_ESCAPE || j == i + MAX_ESCAPE + 1) {
                i++;
                continue;
            }
            // lookahead is the first body character, directly after the '&'.
            char lookahead = msg.charAt(i);
            try {
                if (lookahead == '#') {
                    int digitStart = i + 1;
                    // This index is in range: an accepted body has at least MIN_ESCAPE = 2
                    // characters, so i + 1 < j < length.
                    char afterHash = msg.charAt(digitStart);
                    int radix;
                    if (afterHash == 'x' || afterHash == 'X') {
                        digitStart++;
                        radix = 16;
                    } else {
                        radix = 10;
                    }
                    // "&#65;" has body "#65" and parses 65 in radix 10. "&#x41;" skips the x and
                    // parses "41" in radix 16, also giving 65. An empty digit run such as "&#x;"
                    // throws NumberFormatException, which is handled below.
                    int codePoint = Integer.parseInt(msg.substring(digitStart, j), radix);
                    if(stringBuffer == null){
                        // Sized to the input length, which the output never exceeds: each decoded
                        // reference of 4 to 8 input characters becomes 1 or 2 output characters.
                        stringBuffer = new StringWriter(msg.length());
                    }
                    // Copies the plain text from copyStart up to, but not including, the '&' at i
                    // - 1. Example: in "A&#65;B" the '&' is at index 1, so i = 2 and this appends
                    // "A"; the reference then writes 'A', and the tail "B" is added at the end,
                    // giving "AAB".
                    stringBuffer.append(msg.substring(copyStart, i - 1));
                    // StringWriter.write(int) writes a single char, so a code point above 0xFFFF
                    // is split into its two UTF-16 chars. Given the length cap, only decimal
                    // references from 65536 to 99999 reach this branch, for example "&#70000;".
                    if(codePoint > 0xFFFF){
                        char[] chars = Character.toChars(codePoint);
                        stringBuffer.write(chars[0]);
                        stringBuffer.write(chars[1]);
                    }else{
                        // For values up to 0xFFFF the char is the code point itself, so "&#65;"
                        // writes 'A'.
                        stringBuffer.write(codePoint);
                    }
                } else {
                    // Any other body, such as "&amp;", stays in the text that is copied later, and
                    // scanning resumes one character later.
                    i++;
                    continue;
                }
            }catch (NumberFormatException e){
                // A body that is not a number in its radix, such as "#1a" in decimal, is passed
                // over and stays in the text that is copied later, like any other non-reference.
                i++;
                continue;
            }
            // Scanning resumes right after the ';', so the reference is left out of the next copy.
            // The next test reads that ';' at i - 1, so a reference directly after another, as in
            // "&#65;&#66;", is still found.
            copyStart = j + 1;
            i = copyStart;
        }
    }

    public static CharSequence ensure(final String source, Context context) {
        // source must not be null, since ConvertEntities reads its length before the null check
        // below is reached.
        String target = ConvertEntities(source);
        CharSequence output = target;

        // Below API 17, draw emoji with the bundled emoji font
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && output != null) {
            // The loop walks UTF-16 units. A high surrogate is skipped and handled when its low
            // partner arrives, so each pair is looked up once, as a whole code point.
            char[] aChars = target.toCharArray();
            SpannableStringBuilder ssb = new SpannableStringBuilder(output);
            for (int i = 0; i < aChars.length; i++)	{
                if (Character.isHighSurrogate(aChars[i])) {
                    continue;
                }

                int codePoint;
                int plus;

                if (Character.isLowSurrogate(aChars[i])) {
                    // A low surrogate with no valid high surrogate before it, such as one at index
                    // 0, is skipped rather than looked up; a lone high surrogate was already
                    // skipped above.
                    if (i <= 0 || !Character.isSurrogatePair(aChars[i - 1], aChars[i])) {
                        continue;
                    }
                    // plus records whether the code point spans two units, which decides where the
                    // span starts.
                    codePoint = Character.toCodePoint(aChars[i - 1], aChars[i]);
                    plus = 1;
                }
                else {
                    codePoint = aChars[i];
                    plus = 0;
                }

                if (isEmoji(codePoint)) {
                    // The span covers [i - 1, i + 1) for a pair and [i, i + 1) for a single unit,
                    // so both halves of a pair share one span. Example: "a" then a pair at indexes
                    // 1 and 2 gets the span [1, 3). Each emoji gets its own span, and
                    // FontProvider.getInstance runs only here, so the font asset is read only once
                    // an emoji is found.
                    ssb.setSpan(
                            new CustomTypefaceSpan(FontProvider.getInstance(context).getFontEmoji()),
                            (plus == 0) ? i : (i - 1),
                            i + 1,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    );
                }
            }
            output = ssb;
        }
        return output;
    }

    /**
     * Returns the drawable's resource id, 0 when Resources.getIdentifier finds no drawable of that
     * name, or -1 when the lookup throws.
     */
    private static int getDrawableAssetID(Context context, String iconName) {
        try {
            return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        }catch (Exception e){
            return -1;
        }
    }

    /**
     * Decodes the named drawable into a bitmap or returns null. An id of 0 still reaches
     * decodeResource, and any exception on the way is caught, so callers see only a bitmap or
     * null.
     */
    private static Bitmap getLargeIcon(Context context, String iconName){
        Bitmap bitmap = null;
        try{
            int id = getDrawableAssetID(context, iconName);
            if (id >= 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), id);
                if( bitmap != null ){
                    return bitmap;
                }else{
                    return null;
                }
            }else{
                return null;
            }
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Returns true only for the exact code points listed below; there are no ranges, so a value
     * between two listed ones returns false. The checks run in sequence until one matches, so
     * their order changes only how soon a match is found.
     */
    private static boolean isEmoji(int codePoint) {
        if (codePoint == 169) return true;
        if (codePoint == 174) return true;
        if (codePoint == 8194) return true;
        if (codePoint == 8195) return true;
        if (codePoint == 8197) return true;
        if (codePoint == 8252) return true;
        if (codePoint == 8265) return true;
        if (codePoint == 8482) return true;
        if (codePoint == 8505) return true;
        if (codePoint == 8596) return true;
        if (codePoint == 8597) return true;
        if (codePoint == 8598) return true;
        if (codePoint == 8599) return true;
        if (codePoint == 8600) return true;
        if (codePoint == 8601) return true;
        if (codePoint == 8617) return true;
        if (codePoint == 8618) return true;
        if (codePoint == 8986) return true;
        if (codePoint == 8987) return true;
        if (codePoint == 9193) return true;
        if (codePoint == 9194) return true;
        if (codePoint == 9195) return true;
        if (codePoint == 9196) return true;
        if (codePoint == 9200) return true;
        if (codePoint == 9203) return true;
        if (codePoint == 9410) return true;
        if (codePoint == 9642) return true;
        if (codePoint == 9643) return true;
        if (codePoint == 9654) return true;
        if (codePoint == 9664) return true;
        if (codePoint == 9723) return true;
        if (codePoint == 9724) return true;
        if (codePoint == 9725) return true;
        if (codePoint == 9726) return true;
        if (codePoint == 9728) return true;
        if (codePoint == 9729) return true;
        if (codePoint == 9742) return true;
        if (codePoint == 9745) return true;
        if (codePoint == 9748) return true;
        if (codePoint == 9749) return true;
        if (codePoint == 9757) return true;
        if (codePoint == 9786) return true;
        if (codePoint == 9800) return true;
        if (codePoint == 9801) return true;
        if (codePoint == 9802) return true;
        if (codePoint == 9803) return true;
        if (codePoint == 9804) return true;
        if (codePoint == 9805) return true;
        if (codePoint == 9806) return true;
        if (codePoint == 9807) return true;
        if (codePoint == 9808) return true;
        if (codePoint == 9809) return true;
        if (codePoint == 9810) return true;
        if (codePoint == 9811) return true;
        if (codePoint == 9824) return true;
        if (codePoint == 9827) return true;
        if (codePoint == 9829) return true;
        if (codePoint == 9830) return true;
        if (codePoint == 9832) return true;
        if (codePoint == 9851) return true;
        if (codePoint == 9855) return true;
        if (codePoint == 9875) return true;
        if (codePoint == 9888) return true;
        if (codePoint == 9889) return true;
        if (codePoint == 9898) return true;
        if (codePoint == 9899) return true;
        if (codePoint == 9917) return true;
        if (codePoint == 9918) return true;
        if (codePoint == 9924) return true;
        if (codePoint == 9925) return true;
        if (codePoint == 9934) return true;
        if (codePoint == 9940) return true;
        if (codePoint == 9962) return true;
        if (codePoint == 9970) return true;
        if (codePoint == 9971) return true;
        if (codePoint == 9973) return true;
        if (codePoint == 9978) return true;
        if (codePoint == 9981) return true;
        if (codePoint == 9986) return true;
        if (codePoint == 9989) return true;
        if (codePoint == 9992) return true;
        if (codePoint == 9993) return true;
        if (codePoint == 9994) return true;
        if (codePoint == 9995) return true;
        if (codePoint == 9996) return true;
        if (codePoint == 9999) return true;
        if (codePoint == 10002) return true;
        if (codePoint == 10004) return true;
        if (codePoint == 10006) return true;
        if (codePoint == 10024) return true;
        if (codePoint == 10035) return true;
        if (codePoint == 10036) return true;
        if (codePoint == 10052) return true;
        if (codePoint == 10055) return true;
        if (codePoint == 10060) return true;
        if (codePoint == 10062) return true;
        if (codePoint == 10067) return true;
        if (codePoint == 10068) return true;
        if (codePoint == 10069) return true;
        if (codePoint == 10071) return true;
        if (codePoint == 10084) return true;
        if (codePoint == 10133) return true;
        if (codePoint == 10134) return true;
        if (codePoint == 10135) return true;
        if (codePoint == 10145) return true;
        if (codePoint == 10160) return true;
        if (codePoint == 10548) return true;
        if (codePoint == 10549) return true;
        if (codePoint == 11013) return true;
        if (codePoint == 11014) return true;
        if (codePoint == 11015) return true;
        if (codePoint == 11035) return true;
        if (codePoint == 11036) return true;
        if (codePoint == 11088) return true;
        if (codePoint == 11093) return true;
        if (codePoint == 12336) return true;
        if (codePoint == 12349) return true;
        if (codePoint == 12951) return true;
        if (codePoint == 12953) return true;
        // From here on the values exceed 0xFFFF; ensure can pass them in only after joining a
        // surrogate pair, never from a single char.
        if (codePoint == 126980) return true;
        if (codePoint == 127183) return true;
        if (codePoint == 127344) return true;
        if (codePoint == 127345) return true;
        if (codePoint == 127358) return true;
        if (codePoint == 127359) return true;
        if (codePoint == 127374) return true;
        if (codePoint == 127377) return true;
        if (codePoint == 127378) return true;
        if (codePoint == 127379) return true;
        if (codePoint == 127380) return true;
        if (codePoint == 127381) return true;
        if (codePoint == 127382) return true;
        if (codePoint == 127383) return true;
        if (codePoint == 127384) return true;
        if (codePoint == 127385) return true;
        if (codePoint == 127386) return true;
        if (codePoint == 127464) return true;
        if (codePoint == 127475) return true;
        if (codePoint == 127465) return true;
        if (codePoint == 127466) return true;
        if (codePoint == 127466) return true;
        if (codePoint == 127480) return true;
        if (codePoint == 127467) return true;
        if (codePoint == 127479) return true;
        if (codePoint == 127468) return true;
        if (codePoint == 127463) return true;
        if (codePoint == 127470) return true;
        if (codePoint == 127481) return true;
        if (codePoint == 127471) return true;
        if (codePoint == 127477) return true;
        if (codePoint == 127472) return true;
        if (codePoint == 127479) return true;
        if (codePoint == 127479) return true;
        if (codePoint == 127482) return true;
        if (codePoint == 127482) return true;
        if (codePoint == 127480) return true;
        if (codePoint == 127489) return true;
        if (codePoint == 127490) return true;
        if (codePoint == 127514) return true;
        if (codePoint == 127535) return true;
        if (codePoint == 127538) return true;
        if (codePoint == 127539) return true;
        if (codePoint == 127540) return true;
        if (codePoint == 127541) return true;
        if (codePoint == 127542) return true;
        if (codePoint == 127543) return true;
        if (codePoint == 127544) return true;
        if (codePoint == 127545) return true;
        if (codePoint == 127546) return true;
        if (codePoint == 127568) return true;
        if (codePoint == 127569) return true;
        if (codePoint == 127744) return true;
        if (codePoint == 127745) return true;
        if (codePoint == 127746) return true;
        if (codePoint == 127747) return true;
        if (codePoint == 127748) return true;
        if (codePoint == 127749) return true;
        if (codePoint == 127750) return true;
        if (codePoint == 127751) return true;
        if (codePoint == 127752) return true;
        if (codePoint == 127753) return true;
        if (codePoint == 127754) return true;
        if (codePoint == 127755) return true;
        if (codePoint == 127756) return true;
        if (codePoint == 127759) return true;
        if (codePoint == 127761) return true;
        if (codePoint == 127763) return true;
        if (codePoint == 127764) return true;
        if (codePoint == 127765) return true;
        if (codePoint == 127769) return true;
        if (codePoint == 127771) return true;
        if (codePoint == 127775) return true;
        if (codePoint == 127776) return true;
        if (codePoint == 127792) return true;
        if (codePoint == 127793) return true;
        if (codePoint == 127796) return true;
        if (codePoint == 127797) return true;
        if (codePoint == 127799) return true;
        if (codePoint == 127800) return true;
        if (codePoint == 127801) return true;
        if (codePoint == 127802) return true;
        if (codePoint == 127803) return true;
        if (codePoint == 127804) return true;
        if (codePoint == 127805) return true;
        if (codePoint == 127806) return true;
        if (codePoint == 127807) return true;
        if (codePoint == 127808) return true;
        if (codePoint == 127809) return true;
        if (codePoint == 127810) return true;
        if (codePoint == 127811) return true;
        if (codePoint == 127812) return true;
        if (codePoint == 127813) return true;
        if (codePoint == 127814) return true;
        if (codePoint == 127815) return true;
        if (codePoint == 127816) return true;
        if (codePoint == 127817) return true;
        if (codePoint == 127818) return true;
        if (codePoint == 127820) return true;
        if (codePoint == 127821) return true;
        if (codePoint == 127822) return true;
        if (codePoint == 127823) return true;
        if (codePoint == 127825) return true;
        if (codePoint == 127826) return true;
        if (codePoint == 127827) return true;
        if (codePoint == 127828) return true;
        if (codePoint == 127829) return true;
        if (codePoint == 127830) return true;
        if (codePoint == 127831) return true;
        if (codePoint == 127832) return true;
        if (codePoint == 127833) return true;
        if (codePoint == 127834) return true;
        if (codePoint == 127835) return true;
        if (codePoint == 127836) return true;
        if (codePoint == 127837) return true;
        if (codePoint == 127838) return true;
        if (codePoint == 127839) return true;
        if (codePoint == 127840) return true;
        if (codePoint == 127841) return true;
        if (codePoint == 127842) return true;
        if (codePoint == 127843) return true;
        if (codePoint == 127844) return true;
        if (codePoint == 127845) return true;
        if (codePoint == 127846) return true;
        if (codePoint == 127847) return true;
        if (codePoint == 127848) return true;
        if (codePoint == 127849) return true;
        if (codePoint == 127850) return true;
        if (codePoint == 127851) return true;
        if (codePoint == 127852) return true;
        if (codePoint == 127853) return true;
        if (codePoint == 127854) return true;
        if (codePoint == 127855) return true;
        if (codePoint == 127856) return true;
        if (codePoint == 127857) return true;
        if (codePoint == 127858) return true;
        if (codePoint == 127859) return true;
        if (codePoint == 127860) return true;
        if (codePoint == 127861) return true;
        if (codePoint == 127862) return true;
        if (codePoint == 127863) return true;
        if (codePoint == 127864) return true;
        if (codePoint == 127865) return true;
        if (codePoint == 127866) return true;
        if (codePoint == 127867) return true;
        if (codePoint == 127872) return true;
        if (codePoint == 127873) return true;
        if (codePoint == 127874) return true;
        if (codePoint == 127875) return true;
        if (codePoint == 127876) return true;
        if (codePoint == 127877) return true;
        if (codePoint == 127878) return true;
        if (codePoint == 127879) return true;
        if (codePoint == 127880) return true;
        if (codePoint == 127881) return true;
        if (codePoint == 127882) return true;
        if (codePoint == 127883) return true;
        if (codePoint == 127884) return true;
        if (codePoint == 127885) return true;
        if (codePoint == 127886) return true;
        if (codePoint == 127887) return true;
        if (codePoint == 127888) return true;
        if (codePoint == 127889) return true;
        if (codePoint == 127890) return true;
        if (codePoint == 127891) return true;
        if (codePoint == 127904) return true;
        if (codePoint == 127905) return true;
        if (codePoint == 127906) return true;
        if (codePoint == 127907) return true;
        if (codePoint == 127908) return true;
        if (codePoint == 127909) return true;
        if (codePoint == 127910) return true;
        if (codePoint == 127911) return true;
        if (codePoint == 127912) return true;
        if (codePoint == 127913) return true;
        if (codePoint == 127914) return true;
        if (codePoint == 127915) return true;
        if (codePoint == 127916) return true;
        if (codePoint == 127917) return true;
        if (codePoint == 127918) return true;
        if (codePoint == 127919) return true;
        if (codePoint == 127920) return true;
        if (codePoint == 127921) return true;
        if (codePoint == 127922) return true;
        if (codePoint == 127923) return true;
        if (codePoint == 127924) return true;
        if (codePoint == 127925) return true;
        if (codePoint == 127926) return true;
        if (codePoint == 127927) return true;
        if (codePoint == 127928) return true;
        if (codePoint == 127929) return true;
        if (codePoint == 127930) return true;
        if (codePoint == 127931) return true;
        if (codePoint == 127932) return true;
        if (codePoint == 127933) return true;
        if (codePoint == 127934) return true;
        if (codePoint == 127935) return true;
        if (codePoint == 127936) return true;
        if (codePoint == 127937) return true;
        if (codePoint == 127938) return true;
        if (codePoint == 127939) return true;
        if (codePoint == 127940) return true;
        if (codePoint == 127942) return true;
        if (codePoint == 127944) return true;
        if (codePoint == 127946) return true;
        if (codePoint == 127968) return true;
        if (codePoint == 127969) return true;
        if (codePoint == 127970) return true;
        if (codePoint == 127971) return true;
        if (codePoint == 127973) return true;
        if (codePoint == 127974) return true;
        if (codePoint == 127975) return true;
        if (codePoint == 127976) return true;
        if (codePoint == 127977) return true;
        if (codePoint == 127978) return true;
        if (codePoint == 127979) return true;
        if (codePoint == 127980) return true;
        if (codePoint == 127981) return true;
        if (codePoint == 127982) return true;
        if (codePoint == 127983) return true;
        if (codePoint == 127984) return true;
        if (codePoint == 128012) return true;
        if (codePoint == 128013) return true;
        if (codePoint == 128014) return true;
        if (codePoint == 128017) return true;
        if (codePoint == 128018) return true;
        if (codePoint == 128020) return true;
        if (codePoint == 128023) return true;
        if (codePoint == 128024) return true;
        if (codePoint == 128025) return true;
        if (codePoint == 128026) return true;
        if (codePoint == 128027) return true;
        if (codePoint == 128028) return true;
        if (codePoint == 128029) return true;
        if (codePoint == 128030) return true;
        if (codePoint == 128031) return true;
        if (codePoint == 128032) return true;
        if (codePoint == 128033) return true;
        if (codePoint == 128034) return true;
        if (codePoint == 128035) return true;
        if (codePoint == 128036) return true;
        if (codePoint == 128037) return true;
        if (codePoint == 128038) return true;
        if (codePoint == 128039) return true;
        if (codePoint == 128040) return true;
        if (codePoint == 128041) return true;
        if (codePoint == 128043) return true;
        if (codePoint == 128044) return true;
        if (codePoint == 128045) return true;
        if (codePoint == 128046) return true;
        if (codePoint == 128047) return true;
        if (codePoint == 128048) return true;
        if (codePoint == 128049) return true;
        if (codePoint == 128050) return true;
        if (codePoint == 128051) return true;
        if (codePoint == 128052) return true;
        if (codePoint == 128053) return true;
        if (codePoint == 128054) return true;
        if (codePoint == 128055) return true;
        if (codePoint == 128056) return true;
        if (codePoint == 128057) return true;
        if (codePoint == 128058) return true;
        if (codePoint == 128059) return true;
        if (codePoint == 128060) return true;
        if (codePoint == 128061) return true;
        if (codePoint == 128062) return true;
        if (codePoint == 128064) return true;
        if (codePoint == 128066) return true;
        if (codePoint == 128067) return true;
        if (codePoint == 128068) return true;
        if (codePoint == 128069) return true;
        if (codePoint == 128070) return true;
        if (codePoint == 128071) return true;
        if (codePoint == 128072) return true;
        if (codePoint == 128073) return true;
        if (codePoint == 128074) return true;
        if (codePoint == 128075) return true;
        if (codePoint == 128076) return true;
        if (codePoint == 128077) return true;
        if (codePoint == 128078) return true;
        if (codePoint == 128079) return true;
        if (codePoint == 128080) return true;
        if (codePoint == 128081) return true;
        if (codePoint == 128082) return true;
        if (codePoint == 128083) return true;
        if (codePoint == 128084) return true;
        if (codePoint == 128085) return true;
        if (codePoint == 128086) return true;
        if (codePoint == 128087) return true;
        if (codePoint == 128088) return true;
        if (codePoint == 128089) return true;
        if (codePoint == 128090) return true;
        if (codePoint == 128091) return true;
        if (codePoint == 128092) return true;
        if (codePoint == 128093) return true;
        if (codePoint == 128094) return true;
        if (codePoint == 128095) return true;
        if (codePoint == 128096) return true;
        if (codePoint == 128097) return true;
        if (codePoint == 128098) return true;
        if (codePoint == 128099) return true;
        if (codePoint == 128100) return true;
        if (codePoint == 128102) return true;
        if (codePoint == 128103) return true;
        if (codePoint == 128104) return true;
        if (codePoint == 128105) return true;
        if (codePoint == 128106) return true;
        if (codePoint == 128107) return true;
        if (codePoint == 128110) return true;
        if (codePoint == 128111) return true;
        if (codePoint == 128112) return true;
        if (codePoint == 128113) return true;
        if (codePoint == 128114) return true;
        if (codePoint == 128115) return true;
        if (codePoint == 128116) return true;
        if (codePoint == 128117) return true;
        if (codePoint == 128118) return true;
        if (codePoint == 128119) return true;
        if (codePoint == 128120) return true;
        if (codePoint == 128121) return true;
        if (codePoint == 128122) return true;
        if (codePoint == 128123) return true;
        if (codePoint == 128124) return true;
        if (codePoint == 128125) return true;
        if (codePoint == 128126) return true;
        if (codePoint == 128127) return true;
        if (codePoint == 128128) return true;
        if (codePoint == 128129) return true;
        if (codePoint == 128130) return true;
        if (codePoint == 128131) return true;
        if (codePoint == 128132) return true;
        if (codePoint == 128133) return true;
        if (codePoint == 128134) return true;
        if (codePoint == 128135) return true;
        if (codePoint == 128136) return true;
        if (codePoint == 128137) return true;
        if (codePoint == 128138) return true;
        if (codePoint == 128139) return true;
        if (codePoint == 128140) return true;
        if (codePoint == 128141) return true;
        if (codePoint == 128142) return true;
        if (codePoint == 128143) return true;
        if (codePoint == 128144) return true;
        if (codePoint == 128145) return true;
        if (codePoint == 128146) return true;
        if (codePoint == 128147) return true;
        if (codePoint == 128148) return true;
        if (codePoint == 128149) return true;
        if (codePoint == 128150) return true;
        if (codePoint == 128151) return true;
        if (codePoint == 128152) return true;
        if (codePoint == 128153) return true;
        if (codePoint == 128154) return true;
        if (codePoint == 128155) return true;
        if (codePoint == 128156) return true;
        if (codePoint == 128157) return true;
        if (codePoint == 128158) return true;
        if (codePoint == 128159) return true;
        if (codePoint == 128160) return true;
        if (codePoint == 128161) return true;
        if (codePoint == 128162) return true;
        if (codePoint == 128163) return true;
        if (codePoint == 128164) return true;
        if (codePoint == 128165) return true;
        if (codePoint == 128166) return true;
        if (codePoint == 128167) return true;
        if (codePoint == 128168) return true;
        if (codePoint == 128169) return true;
        if (codePoint == 128170) return true;
        if (codePoint == 128171) return true;
        if (codePoint == 128172) return true;
        if (codePoint == 128174) return true;
        if (codePoint == 128175) return true;
        if (codePoint == 128176) return true;
        if (codePoint == 128177) return true;
        if (codePoint == 128178) return true;
        if (codePoint == 128179) return true;
        if (codePoint == 128180) return true;
        if (codePoint == 128181) return true;
        if (codePoint == 128184) return true;
        if (codePoint == 128185) return true;
        if (codePoint == 128186) return true;
        if (codePoint == 128187) return true;
        if (codePoint == 128188) return true;
        if (codePoint == 128189) return true;
        if (codePoint == 128190) return true;
        if (codePoint == 128191) return true;
        if (codePoint == 128192) return true;
        if (codePoint == 128193) return true;
        if (codePoint == 128194) return true;
        if (codePoint == 128195) return true;
        if (codePoint == 128196) return true;
        if (codePoint == 128197) return true;
        if (codePoint == 128198) return true;
        if (codePoint == 128199) return true;
        if (codePoint == 128200) return true;
        if (codePoint == 128201) return true;
        if (codePoint == 128202) return true;
        if (codePoint == 128203) return true;
        if (codePoint == 128204) return true;
        if (codePoint == 128205) return true;
        if (codePoint == 128206) return true;
        if (codePoint == 128207) return true;
        if (codePoint == 128208) return true;
        if (codePoint == 128209) return true;
        if (codePoint == 128210) return true;
        if (codePoint == 128211) return true;
        if (codePoint == 128212) return true;
        if (codePoint == 128213) return true;
        if (codePoint == 128214) return true;
        if (codePoint == 128215) return true;
        if (codePoint == 128216) return true;
        if (codePoint == 128217) return true;
        if (codePoint == 128218) return true;
        if (codePoint == 128219) return true;
        if (codePoint == 128220) return true;
        if (codePoint == 128221) return true;
        if (codePoint == 128222) return true;
        if (codePoint == 128223) return true;
        if (codePoint == 128224) return true;
        if (codePoint == 128225) return true;
        if (codePoint == 128226) return true;
        if (codePoint == 128227) return true;
        if (codePoint == 128228) return true;
        if (codePoint == 128229) return true;
        if (codePoint == 128230) return true;
        if (codePoint == 128231) return true;
        if (codePoint == 128232) return true;
        if (codePoint == 128233) return true;
        if (codePoint == 128234) return true;
        if (codePoint == 128235) return true;
        if (codePoint == 128238) return true;
        if (codePoint == 128240) return true;
        if (codePoint == 128241) return true;
        if (codePoint == 128242) return true;
        if (codePoint == 128243) return true;
        if (codePoint == 128244) return true;
        if (codePoint == 128246) return true;
        if (codePoint == 128247) return true;
        if (codePoint == 128249) return true;
        if (codePoint == 128250) return true;
        if (codePoint == 128251) return true;
        if (codePoint == 128252) return true;
        if (codePoint == 128259) return true;
        if (codePoint == 128266) return true;
        if (codePoint == 128267) return true;
        if (codePoint == 128268) return true;
        if (codePoint == 128269) return true;
        if (codePoint == 128270) return true;
        if (codePoint == 128271) return true;
        if (codePoint == 128272) return true;
        if (codePoint == 128273) return true;
        if (codePoint == 128274) return true;
        if (codePoint == 128275) return true;
        if (codePoint == 128276) return true;
        if (codePoint == 128278) return true;
        if (codePoint == 128279) return true;
        if (codePoint == 128280) return true;
        if (codePoint == 128281) return true;
        if (codePoint == 128282) return true;
        if (codePoint == 128283) return true;
        if (codePoint == 128284) return true;
        if (codePoint == 128285) return true;
        if (codePoint == 128286) return true;
        if (codePoint == 128287) return true;
        if (codePoint == 128288) return true;
        if (codePoint == 128289) return true;
        if (codePoint == 128290) return true;
        if (codePoint == 128291) return true;
        if (codePoint == 128292) return true;
        if (codePoint == 128293) return true;
        if (codePoint == 128294) return true;
        if (codePoint == 128295) return true;
        if (codePoint == 128296) return true;
        if (codePoint == 128297) return true;
        if (codePoint == 128298) return true;
        if (codePoint == 128299) return true;
        if (codePoint == 128302) return true;
        if (codePoint == 128303) return true;
        if (codePoint == 128304) return true;
        if (codePoint == 128305) return true;
        if (codePoint == 128306) return true;
        if (codePoint == 128307) return true;
        if (codePoint == 128308) return true;
        if (codePoint == 128309) return true;
        if (codePoint == 128310) return true;
        if (codePoint == 128311) return true;
        if (codePoint == 128312) return true;
        if (codePoint == 128313) return true;
        if (codePoint == 128314) return true;
        if (codePoint == 128315) return true;
        if (codePoint == 128316) return true;
        if (codePoint == 128317) return true;
        if (codePoint == 128336) return true;
        if (codePoint == 128337) return true;
        if (codePoint == 128338) return true;
        if (codePoint == 128339) return true;
        if (codePoint == 128340) return true;
        if (codePoint == 128341) return true;
        if (codePoint == 128342) return true;
        if (codePoint == 128343) return true;
        if (codePoint == 128344) return true;
        if (codePoint == 128345) return true;
        if (codePoint == 128346) return true;
        if (codePoint == 128347) return true;
        if (codePoint == 128507) return true;
        if (codePoint == 128508) return true;
        if (codePoint == 128509) return true;
        if (codePoint == 128510) return true;
        if (codePoint == 128511) return true;
        if (codePoint == 128513) return true;
        if (codePoint == 128514) return true;
        if (codePoint == 128515) return true;
        if (codePoint == 128516) return true;
        if (codePoint == 128517) return true;
        if (codePoint == 128518) return true;
        if (codePoint == 128521) return true;
        if (codePoint == 128522) return true;
        if (codePoint == 128523) return true;
        if (codePoint == 128524) return true;
        if (codePoint == 128525) return true;
        if (codePoint == 128527) return true;
        if (codePoint == 128530) return true;
        if (codePoint == 128531) return true;
        if (codePoint == 128532) return true;
        if (codePoint == 128534) return true;
        if (codePoint == 128536) return true;
        if (codePoint == 128538) return true;
        if (codePoint == 128540) return true;
        if (codePoint == 128541) return true;
        if (codePoint == 128542) return true;
        if (codePoint == 128544) return true;
        if (codePoint == 128545) return true;
        if (codePoint == 128546) return true;
        if (codePoint == 128547) return true;
        if (codePoint == 128548) return true;
        if (codePoint == 128549) return true;
        if (codePoint == 128552) return true;
        if (codePoint == 128553) return true;
        if (codePoint == 128554) return true;
        if (codePoint == 128555) return true;
        if (codePoint == 128557) return true;
        if (codePoint == 128560) return true;
        if (codePoint == 128561) return true;
        if (codePoint == 128562) return true;
        if (codePoint == 128563) return true;
        if (codePoint == 128565) return true;
        if (codePoint == 128567) return true;
        if (codePoint == 128568) return true;
        if (codePoint == 128569) return true;
        if (codePoint == 128570) return true;
        if (codePoint == 128571) return true;
        if (codePoint == 128572) return true;
        if (codePoint == 128573) return true;
        if (codePoint == 128574) return true;
        if (codePoint == 128575) return true;
        if (codePoint == 128576) return true;
        if (codePoint == 128581) return true;
        if (codePoint == 128582) return true;
        if (codePoint == 128583) return true;
        if (codePoint == 128584) return true;
        if (codePoint == 128585) return true;
        if (codePoint == 128586) return true;
        if (codePoint == 128587) return true;
        if (codePoint == 128588) return true;
        if (codePoint == 128589) return true;
        if (codePoint == 128590) return true;
        if (codePoint == 128591) return true;
        if (codePoint == 128640) return true;
        if (codePoint == 128643) return true;
        if (codePoint == 128644) return true;
        if (codePoint == 128645) return true;
        if (codePoint == 128647) return true;
        if (codePoint == 128649) return true;
        if (codePoint == 128652) return true;
        if (codePoint == 128655) return true;
        if (codePoint == 128657) return true;
        if (codePoint == 128658) return true;
        if (codePoint == 128659) return true;
        if (codePoint == 128661) return true;
        if (codePoint == 128663) return true;
        if (codePoint == 128665) return true;
        if (codePoint == 128666) return true;
        if (codePoint == 128674) return true;
        if (codePoint == 128676) return true;
        if (codePoint == 128677) return true;
        if (codePoint == 128679) return true;
        if (codePoint == 128680) return true;
        if (codePoint == 128681) return true;
        if (codePoint == 128682) return true;
        if (codePoint == 128683) return true;
        if (codePoint == 128684) return true;
        if (codePoint == 128685) return true;
        if (codePoint == 128690) return true;
        if (codePoint == 128694) return true;
        if (codePoint == 128697) return true;
        if (codePoint == 128698) return true;
        if (codePoint == 128699) return true;
        if (codePoint == 128700) return true;
        if (codePoint == 128701) return true;
        if (codePoint == 128702) return true;
        if (codePoint == 128704) return true;
        // Any value not matched above, including every negative value, is not treated as an emoji.
        return false;
    }

    /**
     * No-argument constructor; the system creates a receiver declared in the manifest through a
     * public constructor without arguments.
     */
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception ends the receive and is logged. One thrown before notify posts nothing; one
        // thrown after it leaves the notification up but the next alarm unscheduled.
        try {
        // A missing request code becomes -1, which is then used unchanged as both PendingIntent
        // request codes and as the notification id.
        int requestCode = intent.getIntExtra(REQUEST_CODE_KEY, -1);
        String[] titles = intent.getStringArrayExtra(TITLES_KEY);
        String[] subtitles = intent.getStringArrayExtra(SUBTITLES_KEY);
        String[] tickerTexts = intent.getStringArrayExtra(TICKER_TEXT_KEY);
        String[] data = intent.getStringArrayExtra(DATA_KEY);
        long[] fireTimes = intent.getLongArrayExtra(FIRE_TIME_KEY);
        String smallIcon = intent.getStringExtra(SMALL_ICON_KEY);
        String largeIcon = intent.getStringExtra(LARGE_ICON_KEY);
        String launchClass = intent.getStringExtra(LAUNCH_CLASS_KEY);
        // count is a 1-based position: entry count - 1 is the one shown now, and fireTimes[count]
        // is when the next one fires. A missing count reads as -1, fails the check below, and
        // nothing is posted or scheduled.
        int count = intent.getIntExtra(COUNT_KEY, -1);

        /// skip past entries whose fire time has already passed
        if(count > 0) {

            // Advances past entries whose successor is already due, so a late alarm shows the
            // newest overdue entry once instead of each in turn. Example: four titles, count = 1,
            // and now between fireTimes[2] and fireTimes[3]: fireTimes[1] and fireTimes[2] are
            // past, so count becomes 3; titles[2] is shown, the inbox lists subtitles[0] to
            // subtitles[2], and the next alarm carries count 4 for fireTimes[3]. fireTimes must be
            // at least as long as titles here, or the exception is logged below.
            long currentTime = System.currentTimeMillis();
            while(count < titles.length && fireTimes[count] < currentTime){
                count++;
            }

            // setup intent to launch app when notification is clicked
            Intent openNotification = new Intent();
            // The intent is explicit: it names this package and launchClass, with no action or
            // category.
            openNotification.setComponent(new ComponentName(context.getPackageName(),
                    launchClass));

            // data is optional and indexed like titles; when it is missing or too short, the
            // opened activity gets no NOTIFICATION_DATA_KEY extra.
            if(data != null && data.length > count -1){
                openNotification.putExtra("NOTIFICATION_DATA_KEY", data[count - 1]);
            }

            // setup pending intent to launch app when notification is clicked
            PendingIntent pendingIntent = PendingIntent.getActivity(context,requestCode,
                    openNotification,PendingIntent.FLAG_UPDATE_CURRENT);

            // setup notification builder
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "CK-Notifs-LN");
            // DEFAULT_ALL asks for the default sound, vibration and lights each time the
            // notification is posted, including every update of the same id.
            notification.setDefaults(Notification.DEFAULT_ALL);
            // The title and ticker show only the current entry, while the body below can list
            // every entry up to it.
            notification.setContentTitle(ensure(titles[count - 1],context));
            if(tickerTexts != null && tickerTexts.length > count -1){
                notification.setTicker(ensure(tickerTexts[count - 1],context));
            }

            // set the small icon if present in the list of assets
            if(getDrawableAssetID(context,smallIcon) > 0) {
                notification.setSmallIcon(getDrawableAssetID(context, smallIcon));
            }
            // A null bitmap, from a missing name or a failed decode, leaves the large icon unset.
            if(getLargeIcon(context,largeIcon) != null) {
                notification.setLargeIcon(getLargeIcon(context, largeIcon));
            }
            // Auto-cancel removes the notification when it is tapped; setWhen stamps it with the
            // time of posting, not the scheduled fire time.
            notification.setAutoCancel(true);
            notification.setContentIntent(pendingIntent);
            notification.setWhen(System.currentTimeMillis());
            // With count 1 the body is subtitles[0]; with more, an inbox lists subtitles[0]
            // through subtitles[count - 1], newest last. subtitles must hold at least count
            // entries; a shorter or missing array throws and is logged.
            if(count == 1){
                // if a single notification just set the content text
                notification.setContentText(ensure(subtitles[0],context));
            }else{
                // if more than one notification we use a inbox view
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for(int i = 0; i < count; i++){
                    inboxStyle.addLine(ensure(subtitles[i],context));
                }
                notification.setStyle(inboxStyle);
            }

            Notification alert = notification.build();
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under requestCode replaces the notification from the previous alarm in the
            // chain rather than adding a new one, which is why the inbox repeats the earlier
            // lines.
            mNotificationManager.notify(requestCode, alert);

            // count should be less in the array than the number of items in the array
            if(count < titles.length){
                // if another item should be scheduled than set that up
                Intent sendIntent = new Intent(context, AlarmReceiver.class);

                // Every array and setting is carried forward unchanged; only COUNT_KEY moves on,
                // to the 1-based position of the entry that fires at fireTimes[count].
                sendIntent.putExtra(TITLES_KEY, titles);
                sendIntent.putExtra(SUBTITLES_KEY,subtitles);
                sendIntent.putExtra(TICKER_TEXT_KEY,tickerTexts);
                sendIntent.putExtra(DATA_KEY,data);
                sendIntent.putExtra(FIRE_TIME_KEY,fireTimes);
                sendIntent.putExtra(SMALL_ICON_KEY, smallIcon);
                sendIntent.putExtra(LARGE_ICON_KEY, largeIcon);
                sendIntent.putExtra(REQUEST_CODE_KEY, requestCode);
                sendIntent.putExtra(LAUNCH_CLASS_KEY, launchClass);
                sendIntent.putExtra(COUNT_KEY, count + 1);
                // With the same request code and FLAG_UPDATE_CURRENT this is the single pending
                // broadcast for the chain; setting an alarm with it replaces any alarm still set
                // for the same pending intent.
                PendingIntent sendPendingIntent = PendingIntent.getBroadcast(context,
                        requestCode, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager sendAlarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);

                // set next local notification
                    sendAlarmManager.set(AlarmManager.RTC, fireTimes[count], sendPendingIntent);
            }
        }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the broadcast always returns normally.
            Log.e(TAG, "Local notification failed", e);
        }
    }
}
/// NOTIFICATION SCHEDULER END
