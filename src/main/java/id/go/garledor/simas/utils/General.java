/*
 * Static helpers with no shared state. They hash strings with MD5 and SHA-1 into hex or raw
 * characters and convert dp and sp to pixels from the system display metrics. They style the
 * status bar and app bar behind API-level checks. They also show non-cancelable OK or OK/Batal
 * dialogs that report the pressed button through OnButtonClick, draw tag text as rounded chips,
 * and resolve a gallery Uri to a file path.
 */
package id.go.garledor.simas.utils;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;

import id.go.garledor.simas.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class General {

    public static  String K_RC4() {
        StringBuilder sb = new StringBuilder();
        int[] ar=new int[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        for (int k=0; k<10; k++) sb.append((char)(ar[k] + 0x46 + (k%2)));
        return sb.toString();
    }

    public static  String K_DB() {
        StringBuilder sb = new StringBuilder();
        sb.append("DB_KEY_PLACEHOLDER");
        // appends the numeric values 65..74, not letters
        for (int k=0; k<10; k++) sb.append(k+0x41);
        return sb.toString();
    }

    /**
     * Hashes t's bytes in the platform default charset into 32 lowercase hex characters; if MD5 is
     * unavailable it returns the initial empty result.
     */
    public static final String md5(final String t){
        String md5="";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(t.getBytes());
            byte[] bd = digest.digest();
            StringBuilder sb = new StringBuilder();

            for(byte b : bd) {
                // The mask first turns the signed byte into 0..255, e.g. byte -1 becomes 255 and
                // gives "ff" instead of "ffffffff".
                String ex = Integer.toHexString(b & 255);

                while(ex.length() < 2)ex = "0" + ex;

                sb.append(ex);
            }

            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Maps each digest byte to one char in 0..255, giving a 16-character string; a null t is
     * hashed as an empty string.
     */
    public static final String md5(String t, boolean binary){
        if(t==null)t="";
        String md5="";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(t.getBytes());
            byte[] bd = digest.digest();
            StringBuilder sb = new StringBuilder();

            for(byte b : bd) sb.append((char)(b&255));

            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }


    public static void ToastAlert(Context c, String t){
        Toast.makeText(c, t, Toast.LENGTH_SHORT).show();
    }

    public static int dpToPx(int dp) {
        // Truncates toward zero: 3 dp at density 1.5 is 4.5 and gives 4 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int spToPx(int dp) {
        // scaledDensity includes the user's font scale, so the result grows with larger system
        // text.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    public static void setStatusTransparent(Activity mContext, int color) {
        // setStatusBarColor only exists from API 21, and it has an effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = mContext.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }


    public static void alertOKCancel(String pesan, Context context) {
        alertOKCancel(pesan, context, null);
    }


    /**
     * Returns without a dialog when context is null; f hears BUTTON_POSITIVE or BUTTON_NEGATIVE
     * before the dialog closes, and setCancelable(false) keeps back or an outside tap from closing
     * it.
     */
    public static void alertOKCancel(String pesan, Context context, final OnButtonClick f) {
        if(context==null)return ;
        new AlertDialog.Builder(context)
                .setMessage(pesan)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(f!=null)f.onClick(DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(f!=null)f.onClick(DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }


    public static void alertOK(String pesan, Context context) {
        alertOK(pesan, context, null);
    }


    public static void alertOK(String pesan, Context context, final OnButtonClick f) {
        if(context==null)return ;
        new AlertDialog.Builder(context)
                .setMessage(pesan)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(f!=null)f.onClick(DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public interface OnButtonClick {
        void onClick(int ret);
    }

    public static Spanned fromHtml(String source) {
        return Html.fromHtml(source);
    }



    /**
     * Writes each byte as two lowercase hex digits, high nibble first; masking after the shift
     * removes sign-extension bits, e.g. byte 0xfe gives n = 15 ('f'), then low nibble 14 ('e').
     */
    private static String convertToHex(byte[] data)
    {
        int n;
        boolean b;
        StringBuilder buf = new StringBuilder();
        for (byte aData : data)
        {
            n = aData;
            n >>>= 4;
            n &= 0xf;
            b = false;

            // high nibble first, then low nibble
            while (true)
            {
                // 0..9 map to '0'..'9' and 10..15 to 'a'..'f', e.g. 11 gives 'b'.
                if ((0 <= n) && (n <= 9))
                {
                    buf.append((char) ('0' + n));
                }
                else
                {
                    buf.append((char) ('a' + (n - 10)));
                }
                // The flag is false for the high nibble and true for the low one, so the loop
                // appends exactly two digits per byte.
                if (b)
                {
                    break;
                }
                n = aData;
                n &= 0xf;
                b = true;
            }
        }
        return buf.toString();
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException,
            UnsupportedEncodingException
    {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // ISO-8859-1 turns each char from U+0000 to U+00FF into one byte, and characters it cannot
        // map become '?'.
        byte[] bytes = text.getBytes("iso-8859-1");
        md.update(bytes, 0, bytes.length);
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    public static void changeStatusBarBlack(Activity activity) {
        changeStatusBar(activity, Color.BLACK);
    }

    public static void changeStatusBarWhite(Activity activity) {
        // A value of 0 is a fully transparent color when applied on API 22-23, and above M it
        // clears the light status bar flag.
        changeStatusBar(activity, 0);
    }

    public static void changeStatusBar(Activity activity, int warna) {
        // Above M, only the icon style changes: BLACK sets light-status-bar mode (dark icons) and
        // any other value resets the flags to 0, without setting a color. On API 22-23 the color
        // itself is applied, and on API 21 or lower nothing happens.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (warna==Color.BLACK) activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            else activity.getWindow().getDecorView().setSystemUiVisibility(0);
        }
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(warna);
        }
    }

    /**
     * Replaces the app bar's state list animator with one of two animator resources chosen by
     * bayangan.
     */
    public static void appBarShowHideShadow(AppBarLayout appBar, boolean bayangan) {
        StateListAnimator stateListAnimator;
        if (bayangan)
            stateListAnimator = AnimatorInflater.loadStateListAnimator(appBar.getContext(), R.animator.appbar_elevation_on);
        else
            stateListAnimator = AnimatorInflater.loadStateListAnimator(appBar.getContext(), R.animator.appbar_elevation_off);
        appBar.setStateListAnimator(stateListAnimator);
    }

    /**
     * Draws the spanned text as a chip at 13 sp: the width is the text width plus 12 dp of padding
     * on each side, and the chip is a filled rounded rectangle with the text drawn on top.
     */
    public static class RoundedBackgroundSpan extends ReplacementSpan {

        private static final float PADDING_X = dpToPx(12);
        private static final float PADDING_Y = dpToPx(0);
        private static final float MAGIC_NUMBER = dpToPx(2);
        private int mTextSize = spToPx(13);
        private static final int CORNER_RADIUS = 24;
        private int mBackgroundColor;
        private int mTextColor;

        public RoundedBackgroundSpan(int backgroundColor, int textColor) {
            super();
            mBackgroundColor = backgroundColor;
            mTextColor = textColor;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            // Works on a copy so the size and color changes do not leak into the paint the view
            // reuses for other text.
            final Paint tmpPaint = new Paint(paint);
            tmpPaint.setTextSize(mTextSize);
            tmpPaint.setColor(mBackgroundColor);
            // PADDING_Y is 0, so the height is the text size plus 4 dp, e.g. 26 + 8 = 34 px at
            // density and scaled density 2.
            float chipHeight = PADDING_Y + mTextSize + PADDING_Y + dpToPx(4);
            float top2 = top + dpToPx(4);
            float bottom2 = top2 + chipHeight;
            float chipWidth = getTagWidth(text, start, end, tmpPaint);
            // The rectangle runs from top, not top2, down to bottom2, so it is 4 dp taller than
            // chipHeight; CORNER_RADIUS is in pixels.
            canvas.drawRoundRect(new RectF(x, top, chipWidth + x, bottom2), CORNER_RADIUS, CORNER_RADIUS, tmpPaint);
            tmpPaint.setColor(mTextColor);
            // Continuing the example, the baseline is top + 42 - 8 - 4 = top + 30 px, with the
            // text starting 12 dp right of x.
            canvas.drawText(text, start, end, x + PADDING_X, bottom2 - PADDING_Y - dpToPx(4) - MAGIC_NUMBER, tmpPaint);
        }

        private int getTagWidth(CharSequence text, int start, int end, Paint paint) {
            // E.g. 50.4 px of text plus 24 + 24 px of padding at density 2 gives 98.4, which
            // rounds to 98.
            return Math.round(paint.measureText(text.subSequence(start, end).toString()) + PADDING_X + PADDING_X);
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            final Paint tmpPaint = new Paint(paint);
            tmpPaint.setTextSize(mTextSize);
            return getTagWidth(text, start, end, tmpPaint);
        }
    }

    public static Spannable highLightedWord(List<String> tag, int color) {
        // Matches are looked up in the joined text, so a tag that also occurs inside another tag
        // gets spans there too: ["ab","b"] gives "ab b", with "b" spanned at 1..2 and 3..4.
        String text = TextUtils.join(" ", tag);
        int indexE = 0;
        Spannable sb = new SpannableString(text);
        for (String word : tag) { //for every word, or string that you want to highlight
            indexE = text.indexOf(word, 0); // we check where it is and from where to start in the text
            // ofe moves to one past the last match's start, so overlapping occurrences are all
            // found, e.g. "aa" in "aaa" at 0 and 1.
            for (int ofe = 0; ofe < text.length() && indexE != -1; ofe = indexE + 1) {
                indexE = text.indexOf(word, ofe); //getting the start index and end index of the word that we want to highlight
                if(indexE == -1) //if it does not exist in the text anymore, we stop
                    break;
                sb.setSpan(new RoundedBackgroundSpan(color, Color.WHITE), indexE, indexE + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
        return sb;
    }

    /**
     * Reads the MediaStore DATA column for u and falls back to u.getPath() when there is no
     * cursor, no row, no such column, or the value is null or empty; the cursor is closed before
     * returning.
     */
    public static String getPathFromGaleri(Uri u, Context ctx) {
        String[] arrImg = {MediaStore.Images.Media.DATA};
        Cursor cursor = ctx.getContentResolver().query(u, arrImg, null, null, null);
        String ret = null;
        if (null==cursor) ret = u.getPath();
        else {
            int column = cursor.getColumnIndex(arrImg[0]);
            if (cursor.moveToFirst() && column >= 0) ret = cursor.getString(column);
            cursor.close();
        }
        if (null == ret || ret.isEmpty()) ret = u.getPath();
        return ret;
    }

}
