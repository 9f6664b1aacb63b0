/*
 * Static helpers build the shared look of screens in code: density conversion, rounded
 * backgrounds, a page root, a top bar, cards and styled text views. Sizes pass through dp so
 * layouts scale with screen density, and the colour constants keep text and backgrounds consistent
 * across screens. Callers add the returned views to their own layouts and supply their own layout
 * params.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class WorkUi {
    /**
     * The private constructor means the class is used only through its static members.
     */
    private WorkUi(){}
    public static final int BLUE=0xff2f5bff;
    public static final int INK=0xff101326;
    public static final int SUB=0xff6b7280;
    public static final int BG=0xfff5f7fc;
    public static final int LINE=0xffe7ebf3;

    /**
     * Converts dp to whole pixels, rounding to nearest by adding 0.5 before the cast truncates;
     * for example, 54dp at density 2.75 is 148.5, plus 0.5 gives 149.
     */
    public static int dp(Context c,float v){ return (int)(v*c.getResources().getDisplayMetrics().density+0.5f); }
    /**
     * The radius is given in dp and converted here. Each call returns a new drawable, so views do
     * not share one background's state.
     */
    public static GradientDrawable round(int color,float radius,Context c){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(c,radius)); return d; }

    public static LinearLayout page(Activity a){ LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); return root; }
    /**
     * Lays out a back arrow, then a title column that takes the remaining width, then an optional
     * right chip. When back is null the arrow finishes the given activity. A null or empty sub or
     * rightText simply omits that view, and right may be null even when the chip is shown.
     */
    public static LinearLayout topBar(final Activity a,String titleText,String sub,View.OnClickListener back,String rightText,View.OnClickListener right){
        LinearLayout bar=new LinearLayout(a); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(a,8),0,dp(a,14),0); bar.setBackgroundColor(0xffffffff); bar.setElevation(dp(a,1));
        // The arrow has a fixed 40x54dp touch area with the touch_bg background, which gives tap
        // feedback regardless of the label's size.
        TextView b=new TextView(a); b.setText("‹"); b.setTextSize(26); b.setTextColor(0xff39425a); b.setGravity(Gravity.CENTER); b.setBackgroundResource(R.drawable.touch_bg); b.setOnClickListener(back==null?new View.OnClickListener(){public void onClick(View v){a.finish();}}:back); bar.addView(b,new LinearLayout.LayoutParams(dp(a,40),dp(a,54)));
        LinearLayout tc=new LinearLayout(a); tc.setOrientation(LinearLayout.VERTICAL); tc.setGravity(Gravity.CENTER_VERTICAL); TextView t=new TextView(a); t.setText(titleText); t.setTextSize(17); t.setTypeface(null,Typeface.BOLD); t.setTextColor(INK); tc.addView(t);
        // The subtitle is kept to a single line so long text cannot grow the 54dp bar.
        if(sub!=null&&sub.length()>0){ TextView s=new TextView(a); s.setText(sub); s.setTextSize(10.5f); s.setTextColor(SUB); s.setSingleLine(true); tc.addView(s);} bar.addView(tc,new LinearLayout.LayoutParams(0,dp(a,54),1));
        if(rightText!=null&&rightText.length()>0){ TextView r=new TextView(a); r.setText(rightText); r.setTextSize(12); r.setTypeface(null,Typeface.BOLD); r.setTextColor(BLUE); r.setGravity(Gravity.CENTER); r.setPadding(dp(a,10),0,dp(a,10),0); r.setBackgroundResource(R.drawable.chip_bg); r.setOnClickListener(right); bar.addView(r,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(a,34))); }
        return bar;
    }
    /**
     * A vertical container with 16dp padding and 2dp elevation; callers set its margins through
     * their own layout params.
     */
    public static LinearLayout card(Activity a){ LinearLayout c=new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL); c.setBackgroundResource(R.drawable.card_bg); c.setPadding(dp(a,16),dp(a,16),dp(a,16),dp(a,16)); c.setElevation(dp(a,2)); return c; }
    public static TextView title(Activity a,String s,float sp){ TextView t=new TextView(a); t.setText(s); t.setTextSize(sp); t.setTypeface(null,Typeface.BOLD); t.setTextColor(INK); return t; }
    public static TextView sub(Activity a,String s){ TextView t=new TextView(a); t.setText(s); t.setTextSize(11.5f); t.setTextColor(SUB); t.setLineSpacing(dp(a,2),1); return t; }
    /**
     * primary picks white text on btn_primary; otherwise blue text on the same chip background
     * that topBar uses for its right chip.
     */
    public static TextView button(Activity a,String s,boolean primary,View.OnClickListener cl){ TextView b=new TextView(a); b.setText(s); b.setTextSize(13); b.setTypeface(null,Typeface.BOLD); b.setGravity(Gravity.CENTER); b.setTextColor(primary?0xffffffff:BLUE); b.setBackgroundResource(primary?R.drawable.btn_primary:R.drawable.chip_bg); b.setOnClickListener(cl); return b; }
    /**
     * A small amber pill label with horizontal padding only, so its height is left to the caller's
     * layout params.
     */
    public static TextView tag(Activity a,String s){ TextView t=new TextView(a); t.setText(s); t.setTextSize(10); t.setTextColor(0xff8a6a17); t.setGravity(Gravity.CENTER); t.setPadding(dp(a,8),0,dp(a,8),0); t.setBackground(round(0xfffff5d9,9,a)); return t; }
}
