/*
 * Shows and edits the tags and note of one file for a signed-in user. onCreate checks the login,
 * reads the file id and name from the intent, builds the layout in code and then calls load. load
 * fetches the file's metadata on a worker thread and fills the fields on the UI thread. save
 * checks the tag count, then sends tags and note in two separate calls and closes the screen only
 * when both succeed. Both load and save use the shared progress field for their blocking dialog.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

// 文件标签与备注：标签(最多5个)+备注(最多500字)
public class FileTagActivity extends Activity {
    private int fileId; private String fileName;
    private EditText etTags, etNote; private TextView tvInfo; private ProgressDialog progress;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if(!App.isLogin()){startActivity(new Intent(this,LoginActivity.class));finish();return;}
        // A missing "id" extra leaves fileId at 0, and a missing name falls back to a generic
        // label.
        fileId=getIntent().getIntExtra("id",0); fileName=getIntent().getStringExtra("name"); if(fileName==null)fileName="文件";
        // buildUi must run first because load's callback writes into etTags, etNote and tvInfo.
        buildUi(); load();
    }

    private void buildUi(){
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF6F7FB); int p=dp(18); root.setPadding(p,dp(12),p,dp(20));
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back=new TextView(this); back.setText("‹"); back.setTextSize(30); back.setTextColor(0xFF2F5BFF); back.setGravity(Gravity.CENTER); back.setBackgroundResource(R.drawable.touch_bg); back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
        head.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));
        TextView t=new TextView(this); t.setText("标签与备注"); t.setTextSize(20); t.setTypeface(null,Typeface.BOLD); t.setTextColor(0xFF14172A); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); tp.leftMargin=dp(6); head.addView(t,tp); root.addView(head);
        // Middle ellipsizing keeps both the start of a long name and its extension visible.
        TextView sub=new TextView(this); sub.setText(Formats.prettyName(fileName)); sub.setTextSize(13); sub.setTextColor(0xFF6B7280); sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.MIDDLE); sub.setPadding(0,dp(2),0,dp(10)); root.addView(sub);

        ScrollView sv=new ScrollView(this); LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        tvInfo=new TextView(this); tvInfo.setText("正在读取文件信息…"); tvInfo.setTextSize(11.5f); tvInfo.setTextColor(0xFF8A8FA0); tvInfo.setPadding(dp(4),0,dp(4),dp(12)); form.addView(tvInfo);

        form.addView(label("标签（最多 5 个，用逗号分隔）"));
        etTags=new EditText(this); etTags.setHint("例如：工作, 重要, 2026"); etTags.setTextSize(13); etTags.setSingleLine(true); etTags.setBackgroundResource(R.drawable.glass_card); etTags.setPadding(dp(12),dp(6),dp(12),dp(6)); form.addView(etTags,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        form.addView(label("备注（最多 500 字）"));
        etNote=new EditText(this); etNote.setHint("写给自己的说明，例如：合同最终版，已法务确认"); etNote.setTextSize(13); etNote.setMinLines(3); etNote.setGravity(Gravity.TOP); etNote.setBackgroundResource(R.drawable.glass_card); etNote.setPadding(dp(12),dp(8),dp(12),dp(8)); form.addView(etNote,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(100)));

        TextView save=new TextView(this); save.setText("保存标签与备注"); save.setTextSize(14); save.setTypeface(null,Typeface.BOLD); save.setTextColor(0xFFFFFFFF); save.setGravity(Gravity.CENTER); save.setBackgroundResource(R.drawable.btn_primary); save.setOnClickListener(new View.OnClickListener(){public void onClick(View v){save();}});
        LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(46)); sp.topMargin=dp(18); form.addView(save,sp);
        TextView hint=new TextView(this); hint.setText("标签只在你的账号可见，不会出现在分享链接里；备注也不会展示给他人。"); hint.setTextSize(10.5f); hint.setTextColor(0xFF9AA1B4); hint.setPadding(dp(4),dp(8),dp(4),0); form.addView(hint);
        // Height 0 with weight 1 lets the scroll area take the space left under the header.
        sv.addView(form); root.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root);
    }
    private TextView label(String s){TextView t=new TextView(this);t.setText(s);t.setTextSize(11.5f);t.setTypeface(null,Typeface.BOLD);t.setTextColor(0xFF2F5BFF);t.setPadding(dp(4),dp(16),dp(4),dp(6));return t;}

    /**
     * The dialog is indeterminate and not cancelable, so the form can't be used until the metadata
     * arrives.
     */
    private void load(){ progress=ProgressDialog.show(this,null,"读取文件信息…",true,false);
        new Thread(new Runnable(){public void run(){
            final JSONObject r=Api.call("file_meta_get","id",String.valueOf(fileId));
            // Views may only be touched on the UI thread, so the result is posted back here. An
            // exception from dismiss is swallowed so the rest of the callback still runs.
            runOnUiThread(new Runnable(){public void run(){ try{progress.dismiss();}catch(Exception e){}
                // On failure the server's message (or a default) is shown and the fields stay
                // empty.
                if(!r.optBoolean("ok")){Toast.makeText(FileTagActivity.this,r.optString("msg","读取失败"),Toast.LENGTH_SHORT).show();return;}
                JSONObject d=r.optJSONObject("data"); if(d==null)return;
                JSONArray tags=d.optJSONArray("tags"); StringBuilder ts=new StringBuilder();
                // Tags are joined with ", ", for example ["工作","重要"] becomes "工作, 重要", a form that
                // save splits back apart.
                if(tags!=null)for(int i=0;i<tags.length();i++){if(ts.length()>0)ts.append(", ");ts.append(tags.optString(i));}
                etTags.setText(ts.toString()); etNote.setText(d.optString("note",""));
                // optLong gives 0 when size is absent, so a missing size is shown as the formatted
                // value of 0.
                tvInfo.setText(Formats.human(d.optLong("size"))+" · "+d.optString("mime_label","文件"));
            }});
        }}).start();
    }

    private void save(){
        final String tags=etTags.getText().toString().trim(); final String note=etNote.getText().toString().trim();
        // The split accepts an ASCII comma, a full-width comma or an enumeration comma.
        // "a,b，c、d,e,f" gives 6 parts and is rejected. Split drops trailing empty parts, so "a,b,"
        // counts 2, but "a,,b" counts 3. An empty input skips the check entirely.
        if(tags.length()>0&&tags.split("[,，、]").length>5){Toast.makeText(this,"标签最多 5 个",Toast.LENGTH_SHORT).show();return;}
        progress=ProgressDialog.show(this,null,"保存中…",true,false);
        new Thread(new Runnable(){public void run(){
            // The raw tag string is sent as typed. The calls run one after the other, so tags stay
            // saved even if the note call then fails.
            JSONObject tagsRes=Api.call("file_tags_save","id",String.valueOf(fileId),"tags",tags);
            JSONObject noteRes=Api.call("file_note_save","id",String.valueOf(fileId),"note",note);
            final boolean ok=tagsRes.optBoolean("ok")&&noteRes.optBoolean("ok");
            // If tags succeeded, the note's error is shown. Otherwise the tag error is shown, even
            // when both calls failed.
            final String msg=ok?"标签与备注已保存":(tagsRes.optBoolean("ok")?noteRes.optString("msg","备注保存失败"):tagsRes.optString("msg","标签保存失败"));
            // The activity closes only on full success, so after an error the typed input is still
            // there to retry.
            runOnUiThread(new Runnable(){public void run(){try{progress.dismiss();}catch(Exception e){}Toast.makeText(FileTagActivity.this,msg,Toast.LENGTH_SHORT).show(); if(ok)finish();}});
        }}).start();
    }

    /**
     * Rounds to the nearest pixel: 18dp at density 2.75 gives 49.5 + 0.5, which is 50.
     */
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+0.5f);}
}
