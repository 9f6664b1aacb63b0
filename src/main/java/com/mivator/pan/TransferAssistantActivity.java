/*
 * Gives a logged-in user two flows on one scrolling screen: sending a cloud file as a share link
 * with a pickup code and QR image, and receiving by typing a code that opens a download page in
 * the browser. On send, pick launches a picker for a result, onActivityResult turns the reply into
 * a file id, and sendFile asks the server for a share link on a worker thread, then fills the
 * views on the UI thread. The shared fields shareUrl and code stay empty until that callback sets
 * them, and the copy, full-screen QR and open buttons each refuse to act while their field is
 * empty. Receiving needs no server call; it builds the page address from the typed digits.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TransferAssistantActivity extends Activity{
    /**
     * Request code that lets onActivityResult recognise the picker's reply and ignore any other
     * result.
     */
    private static final int REQ_FILE=504;
    private TextView codeView,fileView,openView;
    private ImageView qrView;
    /**
     * Both start empty so the action buttons can test length zero before anything is generated;
     * only the sendFile callback assigns them.
     */
    private String shareUrl="",code="";
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // Without a login, the activity opens the login screen and finishes, returning before
        // buildUi so no views are ever created.
        if(!App.isLogin()){
            startActivity(new Intent(this,LoginActivity.class)); finish(); return;
        }
        buildUi();
    }

    private void buildUi(){
        LinearLayout root=WorkUi.page(this);
        root.addView(WorkUi.topBar(this,"文件传输助手","不加好友，一码收发",null,null,null),new LinearLayout.LayoutParams(-1,WorkUi.dp(this,54)));

        // The scroll area takes the weight-1 slot added at the end of buildUi, filling all height
        // below the 54dp top bar.
        ScrollView sv=new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout section=new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(WorkUi.dp(this,16),WorkUi.dp(this,14),WorkUi.dp(this,16),WorkUi.dp(this,24));
        sv.addView(section);

        LinearLayout send=WorkUi.card(this);
        send.addView(WorkUi.title(this,"发送文件",16));
        TextView tip=WorkUi.sub(this,"从云盘选一份文件，生成 6 位取件码和二维码。对方打开链接就能下载，不用加好友。");
        tip.setPadding(0,WorkUi.dp(this,5),0,WorkUi.dp(this,12));
        send.addView(tip);

        TextView pick=WorkUi.button(this,"选择云端文件",true,new View.OnClickListener(){public void onClick(View v){pick();}});
        send.addView(pick,new LinearLayout.LayoutParams(-1,WorkUi.dp(this,44)));
        fileView=new TextView(this);
        fileView.setText("还没有选择文件");
        fileView.setTextSize(11.5f);
        fileView.setTextColor(0xff6b7280);
        fileView.setGravity(Gravity.CENTER);
        fileView.setPadding(0,WorkUi.dp(this,8),0,0);
        send.addView(fileView);

        // Stays blank until sendFile sets a bitmap for the first generated link.
        qrView=new ImageView(this);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrView.setBackgroundColor(0xffffffff);
        qrView.setPadding(WorkUi.dp(this,8),WorkUi.dp(this,8),WorkUi.dp(this,8),WorkUi.dp(this,8));
        LinearLayout.LayoutParams qlp=new LinearLayout.LayoutParams(WorkUi.dp(this,210),WorkUi.dp(this,210));
        qlp.gravity=Gravity.CENTER_HORIZONTAL;
        qlp.topMargin=WorkUi.dp(this,14);
        send.addView(qrView,qlp);

        // Empty until a link exists; sendFile puts the code here, or a placeholder word when none
        // could be read from the link.
        codeView=new TextView(this);
        codeView.setText("");
        codeView.setTextSize(30);
        codeView.setTypeface(null,Typeface.BOLD);
        codeView.setTextColor(0xff2f5bff);
        codeView.setGravity(Gravity.CENTER);
        codeView.setLetterSpacing(0.12f);
        codeView.setPadding(0,WorkUi.dp(this,8),0,0);
        send.addView(codeView);

        LinearLayout actions=new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0,WorkUi.dp(this,8),0,0);
        TextView copy=WorkUi.button(this,"复制取件码",false,new View.OnClickListener(){public void onClick(View v){copyCode();}});
        // Each of the three buttons has zero width and weight 1, so they split the row equally,
        // with an 8dp gap before the second and third.
        actions.addView(copy,new LinearLayout.LayoutParams(0,WorkUi.dp(this,40),1));
        TextView full=WorkUi.button(this,"全屏二维码",false,new View.OnClickListener(){public void onClick(View v){fullQr();}});
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WorkUi.dp(this,40),1);
        p.leftMargin=WorkUi.dp(this,8);
        actions.addView(full,p);
        TextView open=WorkUi.button(this,"打开取件页",false,new View.OnClickListener(){public void onClick(View v){openShare();}});
        p=new LinearLayout.LayoutParams(0,WorkUi.dp(this,40),1);
        p.leftMargin=WorkUi.dp(this,8);
        actions.addView(open,p);
        send.addView(actions);

        openView=new TextView(this);
        openView.setText("取件页和二维码都来自当前站点，分享链接永久有效。");
        openView.setTextSize(10.5f);
        openView.setTextColor(0xff6b7280);
        openView.setGravity(Gravity.CENTER);
        openView.setPadding(0,WorkUi.dp(this,8),0,0);
        send.addView(openView);
        section.addView(send,new LinearLayout.LayoutParams(-1,-2));

        LinearLayout recv=WorkUi.card(this);
        recv.addView(WorkUi.title(this,"接收文件",16));
        TextView rt=WorkUi.sub(this,"输入对方给你的 6 位取件码，直接打开下载页。");
        rt.setPadding(0,WorkUi.dp(this,5),0,WorkUi.dp(this,10));
        recv.addView(rt);
        // Declared final so the click listener below can read its text.
        final EditText input=new EditText(this);
        input.setHint("例如 123456");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setTextSize(18);
        input.setGravity(Gravity.CENTER);
        input.setTextColor(0xff101326);
        input.setHintTextColor(0xffa0a6b8);
        input.setBackgroundResource(R.drawable.glass_input);
        input.setPadding(WorkUi.dp(this,12),0,WorkUi.dp(this,12),0);
        recv.addView(input,new LinearLayout.LayoutParams(-1,WorkUi.dp(this,50)));
        TextView open2=WorkUi.button(this,"打开取件链接",true,new View.OnClickListener(){public void onClick(View v){
            String x=input.getText().toString().trim();
            // The number keyboard does not limit length, so this check does: "123456" passes,
            // while "123" or an over-long entry shows the hint toast and stops.
            if(!x.matches("^[0-9]{4,12}$")){toast("请输入 4～12 位数字取件码");return;}
            // The digits become the whole query string, e.g. "123456" opens the resolved base
            // followed by "s.php?123456".
            openUrl(Api.resolveBase()+"s.php?"+x);
        }});
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,WorkUi.dp(this,44));
        lp.topMargin=WorkUi.dp(this,10);
        recv.addView(open2,lp);
        section.addView(recv,new LinearLayout.LayoutParams(-1,-2));

        root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);
    }

    private void pick(){
        Intent i=new Intent(this,CloudFilePickerActivity.class);
        // Asks the picker for one file of any type.
        i.putExtra("multi",false);
        i.putExtra("filter","any");
        i.putExtra("title","选择要发送的文件");
        startActivityForResult(i,REQ_FILE);
    }
    @Override protected void onActivityResult(int req,int res,Intent d){
        super.onActivityResult(req,res,d);
        if(req!=REQ_FILE){return;}
        if(res!=RESULT_OK||d==null){return;}
        // The "ids" extra is read as one integer; a missing or non-numeric value leaves id at 0,
        // e.g. "42" gives 42 but "42,43" fails to parse and is rejected below.
        int id=0; try{id=Integer.parseInt(d.getStringExtra("ids"));}catch(Exception ignore){}
        if(id<=0){toast("文件信息不完整");return;}
        sendFile(id,d.getStringExtra("names"));
    }

    private void sendFile(final int id,final String name){
        // Indeterminate and not cancelable, so the user waits until the callback dismisses it.
        final ProgressDialog pd=ProgressDialog.show(this,null,"正在生成取件码…",true,false);
        new Thread(new Runnable(){public void run(){
            // The network call runs off the main thread, sending the id and the days value "0" as
            // strings.
            final JSONObject r=Api.call("share_create","id",String.valueOf(id),"days","0");
            runOnUiThread(new Runnable(){public void run(){
                // Dismissed first and inside a try, since the window may already be gone when the
                // reply arrives.
                try{pd.dismiss();}catch(Exception ignore){}
                // A finishing activity gets no view updates or toasts.
                if(isFinishing()){return;}
                if(!r.optBoolean("ok")){toast(r.optString("msg","生成失败"));return;}
                JSONObject d=r.optJSONObject("data");
                if(d==null){toast("没有拿到分享链接");return;}
                // Prefers the "short" link, falls back to "url", and ends as "" when neither
                // exists.
                shareUrl=d.optString("short",d.optString("url",""));
                code=extractCode(shareUrl);
                fileView.setText("已选择："+(name==null?"文件":Formats.prettyName(name)));
                codeView.setText(code.length()==0?"取件码":code);
                // The QR encodes the full link at size 480; a null bitmap leaves whatever image
                // was shown before.
                Bitmap bm=QrUtil.make(shareUrl,480);
                if(bm!=null){qrView.setImageBitmap(bm);}
                openView.setText(shareUrl);
                // The views are still updated with empty values; this toast only tells the user no
                // address came back.
                if(shareUrl.length()==0){toast("没有拿到分享地址");}
            }});
        }}).start();
    }

    /** Takes the trailing digits of the share URL, or else the digits of its query. */
    private String extractCode(String url){
        // First tries a run of 4 to 12 digits at the very end, e.g. "…/s.php?123456" gives
        // "123456".
        if(url==null){return "";}
        String s=url.trim();
        Matcher m=Pattern.compile("([0-9]{4,12})\\s*$").matcher(s);
        if(m.find()){return m.group(1);}
        // Fallback keeps only the digits after "?", e.g. "?c=12&d=34" gives "1234", capped at 12;
        // fewer than 4 digits, or no "?", yields "".
        int q=s.indexOf("?");
        if(q>=0){
            s=s.substring(q+1).replaceAll("[^0-9]","");
            if(s.length()>=4){return s.substring(0,Math.min(12,s.length()));}
        }
        return "";
    }
    private void copyCode(){
        if(code.length()==0){toast("还没有生成取件码");return;}
        ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("transfer-code",code));
        toast("取件码已复制");
    }
    private void fullQr(){
        if(shareUrl.length()==0){toast("还没有生成二维码");return;}
        Intent i=new Intent(this,QrCodeActivity.class);
        // The QR screen gets the full link, not just the code.
        i.putExtra("content",shareUrl);
        i.putExtra("title","文件取件二维码");
        startActivity(i);
    }
    private void openShare(){
        if(shareUrl.length()==0){toast("还没有生成取件链接");return;}
        openUrl(shareUrl);
    }
    private void openUrl(String url){
        // Any failure to start a viewer, such as no app handling the link, is reported as a toast
        // instead of crashing.
        try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}
        catch(Exception e){toast("没有可用的浏览器");}
    }
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
}
