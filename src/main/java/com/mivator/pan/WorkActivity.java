/*
 * Builds a scrolling hub screen of office tools entirely in code: a top bar, a hero card, three
 * rows of two tappable tiles, a file studio card and a help card. It runs only for a logged-in
 * user; otherwise it opens the login screen and closes before any layout is built. Most tiles just
 * start another activity. The document tile first opens a cloud file picker, and onActivityResult
 * opens the chosen file in the document preview when a positive id comes back. The shared WorkUi
 * helpers supply sizes, colours and the common views.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class WorkActivity extends Activity {
    /**
     * Request code that links the picker's reply to pickDoc in onActivityResult; results with any
     * other code are passed over there.
     */
    private static final int REQ_DOC = 510;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return is needed: without it buildUi would still run after finish() and build the
        // screen for a user who is not logged in.
        if(!App.isLogin()){ startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        buildUi();
    }

    private void buildUi(){
        LinearLayout page=WorkUi.page(this);
        // A null back listener keeps topBar's default of finishing this activity, and null right
        // text leaves out the right-hand chip; the 54dp height matches the bar's own child
        // heights.
        page.addView(WorkUi.topBar(this,"办公与效率","文档、识别、传输、隐私，一站完成",null,null,null),new LinearLayout.LayoutParams(-1,WorkUi.dp(this,54)));

        // fillViewport stretches the content to the full viewport height when it is shorter than
        // the screen.
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true);
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(WorkUi.dp(this,16),WorkUi.dp(this,14),WorkUi.dp(this,16),WorkUi.dp(this,24)); sv.addView(c);

        LinearLayout hero=new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); hero.setBackgroundResource(R.drawable.hero_card); hero.setPadding(WorkUi.dp(this,18),WorkUi.dp(this,16),WorkUi.dp(this,18),WorkUi.dp(this,16));
        TextView eb=new TextView(this); eb.setText("OFFICIAL WORKSPACE"); eb.setTextSize(9.5f); eb.setTextColor(0xff8ca0d8); eb.setLetterSpacing(.16f); hero.addView(eb);
        TextView ht=WorkUi.title(this,"把办公放进云盘",21); ht.setTextColor(0xffffffff); ht.setPadding(0,WorkUi.dp(this,5),0,0); hero.addView(ht);
        TextView hs=WorkUi.sub(this,"在线文档、OCR、录音转文字、全文搜索、文件传输助手和隐藏空间，入口统一，界面保持一致。"); hs.setTextColor(0xffdce6ff); hs.setPadding(0,WorkUi.dp(this,6),0,0); hero.addView(hs);
        c.addView(hero,new LinearLayout.LayoutParams(-1,-2));

        LinearLayout r1=new LinearLayout(this); r1.setOrientation(LinearLayout.HORIZONTAL); r1.setPadding(0,WorkUi.dp(this,12),0,0);
        // Each row holds two equal-width tiles: weight() sizes the left one, and weightLeft() adds
        // a 10dp gap before the right one.
        r1.addView(tile("📄","在线文档","Word / Excel / PPT 在线查看与编辑",v->pickDoc()),weight());
        r1.addView(tile("🔎","OCR 文字识别","试卷、合同、截图提取可复制文字",v->go(OcrActivity.class)),weightLeft());
        c.addView(r1);

        LinearLayout r2=new LinearLayout(this); r2.setOrientation(LinearLayout.HORIZONTAL); r2.setPadding(0,WorkUi.dp(this,10),0,0);
        r2.addView(tile("🎙","录音转文字","会议、课堂边说边转，存为笔记",v->go(VoiceTextActivity.class)),weight());
        r2.addView(tile("🔍","多维搜索","文件名、文档内容、语音搜索",v->go(SearchActivity.class)),weightLeft());
        c.addView(r2);

        LinearLayout r3=new LinearLayout(this); r3.setOrientation(LinearLayout.HORIZONTAL); r3.setPadding(0,WorkUi.dp(this,10),0,0);
        r3.addView(tile("📤","文件传输助手","一码收发，不用加好友",v->go(TransferAssistantActivity.class)),weight());
        r3.addView(tile("🛡","隐藏空间","二级密码保护私密文件",v->openVault()),weightLeft());
        c.addView(r3);

        LinearLayout studio=WorkUi.card(this); studio.addView(WorkUi.title(this,"文件工坊 · PDF 与图片转换",14));
        TextView st=WorkUi.sub(this,"PDF 合并、按页拆分、旋转、加水印、压缩，图片转 PDF，视频转 GIF，音频裁剪，全部在手机上完成。"); st.setPadding(0,WorkUi.dp(this,5),0,WorkUi.dp(this,10)); studio.addView(st);
        studio.addView(WorkUi.button(this,"打开文件工坊",false,v->go(FileStudioActivity.class)),new LinearLayout.LayoutParams(-1,WorkUi.dp(this,42)));
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(-1,-2); slp.topMargin=WorkUi.dp(this,14); c.addView(studio,slp);

        LinearLayout help=WorkUi.card(this); help.addView(WorkUi.title(this,"使用说明",14));
        TextView ht2=WorkUi.sub(this,"• 在线文档支持 VIP 文档/代码预览，Word 可按纯文本在线编辑保存；复杂排版请先下载备份。\n• OCR 使用本地中文模型，图片只在手机上处理，不上传服务器。\n• 录音转文字使用手机系统语音服务，识别结果可直接保存到云端笔记。\n• 文件传输助手复用现有分享链接：6 位取件码 + 二维码，对方打开即可下载。\n• 隐藏空间即文件保险箱，放入后普通列表不再显示。");
        ht2.setPadding(0,WorkUi.dp(this,6),0,0); help.addView(ht2);
        LinearLayout.LayoutParams hlp=new LinearLayout.LayoutParams(-1,-2); hlp.topMargin=WorkUi.dp(this,14); c.addView(help,hlp);

        // Height 0 with weight 1 gives the scroll view all the space under the top bar, so only
        // the content scrolls and the bar stays fixed.
        page.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(page);
    }

    /**
     * Builds one clickable tile: a 42dp icon square on a rounded light background, a bold title,
     * and a description capped at three lines so tiles in a row stay close in height. The listener
     * is set on the whole tile, so a tap anywhere on it triggers the action.
     */
    private View tile(String icon,String title,String desc,View.OnClickListener click){
        LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL); b.setBackgroundResource(R.drawable.card_bg); b.setPadding(WorkUi.dp(this,13),WorkUi.dp(this,13),WorkUi.dp(this,12),WorkUi.dp(this,13)); b.setElevation(WorkUi.dp(this,1));
        b.setOnClickListener(click);
        TextView icn=new TextView(this); icn.setText(icon); icn.setTextSize(22); icn.setGravity(Gravity.CENTER); icn.setBackground(WorkUi.round(0xfff0f4ff,12,this)); b.addView(icn,new LinearLayout.LayoutParams(WorkUi.dp(this,42),WorkUi.dp(this,42)));
        TextView tt=WorkUi.title(this,title,13.5f); tt.setPadding(0,WorkUi.dp(this,9),0,0); b.addView(tt);
        TextView ds=WorkUi.sub(this,desc); ds.setPadding(0,WorkUi.dp(this,3),0,0); ds.setMaxLines(3); b.addView(ds);
        return b;
    }
    /**
     * Width 0 with weight 1 makes LinearLayout split the row's width evenly between the weighted
     * children.
     */
    private LinearLayout.LayoutParams weight(){return new LinearLayout.LayoutParams(0,-2,1);}
    private LinearLayout.LayoutParams weightLeft(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.leftMargin=WorkUi.dp(this,10); return lp;}

    /**
     * Asks the picker for a single office-type file; its reply arrives in onActivityResult under
     * REQ_DOC.
     */
    private void pickDoc(){ Intent i=new Intent(this,CloudFilePickerActivity.class); i.putExtra("multi",false); i.putExtra("filter","office"); i.putExtra("title","选择 Office 文档"); startActivityForResult(i,REQ_DOC); }
    /**
     * The picker returns ids as a string, and with multi off it is parsed as one number. A missing
     * or non-numeric value makes parseInt throw, the exception is swallowed, and id stays 0, so
     * any id ≤ 0 shows a toast instead. For example, "42" opens the preview for id 42 with the
     * name taken from "names".
     */
    @Override protected void onActivityResult(int r,int res,Intent d){ super.onActivityResult(r,res,d); if(r==REQ_DOC&&res==RESULT_OK&&d!=null){ int id=0; try{id=Integer.parseInt(d.getStringExtra("ids"));}catch(Exception e){} if(id<=0){ toast("文件信息不完整"); return;} Intent i=new Intent(this,DocPreviewActivity.class); i.putExtra("id",id); i.putExtra("name",d.getStringExtra("names")); startActivity(i);} }
    /**
     * The hidden space opens through the generic VIP feature screen, which is selected by the key
     * "vault".
     */
    private void openVault(){ Intent i=new Intent(this,VipFeatureActivity.class); i.putExtra("key","vault"); i.putExtra("name","隐藏空间"); startActivity(i); }
    private void go(Class<?> c){ startActivity(new Intent(this,c)); }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }
}
