/*
 * Shows a catalog of VIP features as grouped cards, locked or usable depending on the current VIP
 * state, and launches the matching screen when a VIP user taps a card. Until the server answers,
 * the catalog comes from a JSON array cached in shared preferences, or from a built-in list of
 * fourteen features. On every screen open, a worker thread fetches the catalog and VIP status,
 * stores the array, and hands a freshly parsed list to the UI thread. Each change to the catalog
 * or to the vip flag ends in render(), which rebuilds every card from scratch. A header button
 * also starts album backup, after a VIP check and a permission request.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipActivity extends Activity {
    /**
     * Preference key under which the last non-empty feature array from the server is stored as its
     * raw JSON text.
     */
    private static final String CACHE_KEY = "vip_feature_catalog_v141";
    private static final int GOLD = 0xffb8860b, GOLD_DARK = 0xff8a681e;
    /**
     * The catalog shown on screen. It is only changed on the UI thread, by loadCachedFeatures, the
     * fallback, or the result of a sync.
     */
    private final ArrayList<Feature> features = new ArrayList<>();
    /**
     * vip is the state that render() and card() read to choose locked or unlocked styling. It is
     * set from App at creation, from the server after a sync, and again in onResume.
     */
    private SharedPreferences cache; private LinearLayout cardsBox; private TextView statusView; private boolean vip;
    private static class Feature { final String key, name, icon, group, desc; Feature(String k,String n,String i,String g,String d){key=k;name=n;icon=i;group=g;desc=d;} }
    /**
     * The login check runs before anything else and returns early, so a logged-out user never
     * reaches the preferences or any view.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); if(!App.isLogin()){startActivity(new Intent(this, LoginActivity.class));finish();return;} cache=App.prefs(); vip=App.isVipActive(); loadCachedFeatures();
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(10),dp(7),dp(10),dp(7)); head.setBackgroundColor(Color.WHITE); root.addView(head,new LinearLayout.LayoutParams(-1,dp(54)));
        TextView back=new TextView(this); back.setText("←"); back.setTextSize(21); back.setTextColor(0xff5b6473); back.setGravity(Gravity.CENTER); back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}}); head.addView(back,new LinearLayout.LayoutParams(dp(40),dp(44)));
        TextView title=new TextView(this); title.setText("VIP 功能中心"); title.setTextSize(17); title.setTypeface(null, Typeface.BOLD); title.setTextColor(GOLD); title.setPadding(dp(4),0,0,0); head.addView(title,new LinearLayout.LayoutParams(0,dp(44),1));
        TextView update=new TextView(this); update.setText("同步"); update.setTextSize(12); update.setTextColor(GOLD_DARK); update.setGravity(Gravity.CENTER); update.setPadding(dp(8),dp(5),dp(8),dp(5)); update.setOnClickListener(new View.OnClickListener(){public void onClick(View v){syncFeatures();}}); head.addView(update,new LinearLayout.LayoutParams(-2,dp(34)));
        TextView albumBackup=new TextView(this); albumBackup.setText("相册备份"); albumBackup.setTextSize(12); albumBackup.setTextColor(GOLD); albumBackup.setGravity(Gravity.CENTER); albumBackup.setBackground(roundedBackground(0xfffffaf0,10,0xffffe6b8)); albumBackup.setPadding(dp(9),dp(5),dp(9),dp(5)); albumBackup.setOnClickListener(new View.OnClickListener(){public void onClick(View v){requestAlbumBackup();}}); LinearLayout.LayoutParams abp=new LinearLayout.LayoutParams(-2,dp(34)); abp.leftMargin=dp(6); head.addView(albumBackup,abp);
        // Height 0 with weight 1 lets the scroll area take all space below the fixed 54 dp header
        // (-1 is MATCH_PARENT, -2 is WRAP_CONTENT). The bottom padding with clipToPadding off
        // leaves room under the last card.
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); sv.setClipToPadding(false); sv.setPadding(0,0,0,dp(22)); cardsBox=new LinearLayout(this); cardsBox.setOrientation(LinearLayout.VERTICAL); cardsBox.setPadding(dp(16),0,dp(16),0); sv.addView(cardsBox,new FrameLayout.LayoutParams(-1,-2)); root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        // Renders the cached or fallback catalog right away, then refreshes it in the background;
        // a failed sync leaves this first render in place.
        setContentView(root); render(); syncFeatures();
    }
    /**
     * Rebuilds the cards only when VIP status changed while the screen was hidden, for example
     * after returning from MemberActivity with a purchase.
     */
    @Override protected void onResume(){ super.onResume(); boolean now=App.isVipActive(); if(now!=vip){vip=now; render();} }
    /**
     * Parse errors from a corrupt cache are swallowed. If nothing usable was parsed, features
     * stays empty and the built-in list is used instead.
     */
    private void loadCachedFeatures(){ String s = cache==null ? "" : cache.getString(CACHE_KEY,""); if(!TextUtils.isEmpty(s)) try{parseFeatures(new JSONArray(s));}catch(Exception ignored){}
        if(features.isEmpty()) addFallback(); }
    /**
     * Built-in catalog across eight groups, used when neither the cache nor the server supplies
     * any entries.
     */
    private void addFallback(){ features.clear();
        features.add(new Feature("app_hub","应用仓库","📦","分发","上传 APK 自动识别包名、版本、图标，生成版本历史和下载页")); features.add(new Feature("instant","文件秒传","⚡","速度","同账号已有相同文件时，一秒完成上传，不重复占空间")); features.add(new Feature("share_pro","分享增强","🔐","分发","提取密码、下载次数、一次性链接、二维码海报、下载记录")); features.add(new Feature("search","全文搜索","🔎","办公","搜索文档、代码、压缩包内的文字，不只是文件名")); features.add(new Feature("route","智能选路","🛰","速度","多节点自动测速，选最快线路，失败自动切备用节点")); features.add(new Feature("unzip","在线解压","🗜","办公","ZIP 直接解压到网盘文件夹，不用下载再上传")); features.add(new Feature("backup","相册备份","📷","移动","手机照片视频自动备份，重复照片自动跳过")); features.add(new Feature("vault","文件保险箱","🛡","安全","独立密码加密目录，禁止预览和分享，二次验证才能打开")); features.add(new Feature("webdav","WebDAV / API","💻","进阶","把易云储挂载成电脑网络硬盘，支持 rclone 和独立 API 密钥")); features.add(new Feature("offline","离线下载","🌐","进阶","贴 HTTP/HTTPS 链接，服务器替你下载到网盘")); features.add(new Feature("direct","直链 / 图床","🔗","分发","生成免登录直链、图片外链、自定义分享域名")); features.add(new Feature("ai","AI 文档助手","🤖","办公","文档摘要、要点提取、问答；未配置 AI 时用本地摘要")); features.add(new Feature("family","家庭 / 团队","👨‍👩‍👧","协作","邀请成员，共享指定文件夹，成员只能看被共享的内容")); features.add(new Feature("video","视频原画/字幕","🎬","媒体","视频原画直放，支持外挂字幕，不做高成本转码")); }
    /**
     * Skips entries that are not objects, have no key, or have the key "versions". Missing fields
     * default to the key as the name, 📄 as the icon, 其他 as the group and an empty description. The
     * current list is replaced only if at least one entry survives, so an array that is entirely
     * filtered out keeps what was there.
     */
    private void parseFeatures(JSONArray arr){ if(arr==null) return; ArrayList<Feature>next=new ArrayList<>(); for(int i=0;i<arr.length();i++){ JSONObject j=arr.optJSONObject(i); if(j==null)continue; String k=j.optString("key",""); if(k.length()==0 || "versions".equals(k)) continue; next.add(new Feature(k,j.optString("name",k),j.optString("icon","📄"),j.optString("group","其他"),j.optString("desc",""))); } if(!next.isEmpty()){features.clear(); features.addAll(next);} }

    /**
     * Runs the network call on its own thread, so nothing here touches views or features directly.
     * The array is cached before parsing, and the new list plus the VIP flag are applied inside
     * runOnUiThread. When the server sends no features, only the VIP flag and member info are
     * updated. saveMember receives remoteVip for its first two arguments, keeps the other values
     * already held by App, and adds the server's expire text. Any failure, including a response
     * without ok, silently leaves the screen unchanged.
     */
    private void syncFeatures(){ new Thread(new Runnable(){public void run(){try{ JSONObject r=Api.call("vip_features"); if(!r.optBoolean("ok")) return; JSONObject d=r.optJSONObject("data"); if(d==null)return; final boolean remoteVip=d.optBoolean("vip",false); final String expireText=d.optString("expire_text",""); final JSONArray arr=d.optJSONArray("features"); if(arr!=null&&arr.length()>0){ cache.edit().putString(CACHE_KEY,arr.toString()).apply(); final ArrayList<Feature> parsed=parseCopy(arr); if(parsed.size()>0)runOnUiThread(new Runnable(){public void run(){features.clear();features.addAll(parsed);vip=remoteVip;App.saveMember(remoteVip,remoteVip,App.vipExpireAt(),App.balanceCents(),App.memberEnabled(),expireText);render();}}); } else runOnUiThread(new Runnable(){public void run(){vip=remoteVip;App.saveMember(remoteVip,remoteVip,App.vipExpireAt(),App.balanceCents(),App.memberEnabled(),expireText);render();}}); }catch(Exception ignored){} }}).start(); }
    /**
     * Uses the same filtering and defaults as parseFeatures, but builds a separate list on the
     * worker thread instead of editing features, so the UI thread can swap it in whole.
     */
    private ArrayList<Feature> parseCopy(JSONArray arr){ ArrayList<Feature>next=new ArrayList<>(); for(int i=0;i<arr.length();i++){JSONObject j=arr.optJSONObject(i); if(j==null)continue; String k=j.optString("key",""); if(k.length()==0||"versions".equals(k))continue; next.add(new Feature(k,j.optString("name",k),j.optString("icon","📄"),j.optString("group","其他"),j.optString("desc",""))); } return next; }
    /**
     * LinkedHashMap keeps groups in order of first appearance. With the fallback list the headers
     * read 分发 · 3 项 (app_hub, share_pro, direct), 速度 · 2 项, 办公 · 3 项, 移动 · 1 项, 安全 · 1 项, 进阶 · 2
     * 项, 协作 · 1 项, 媒体 · 1 项. The cardsBox null check skips rendering before onCreate has built the
     * views.
     */
    private void render(){ if(cardsBox==null)return; cardsBox.removeAllViews(); addHero(); LinkedHashMap<String,List<Feature>> groups=new LinkedHashMap<>(); for(Feature f:features){ List<Feature> l=groups.get(f.group); if(l==null){l=new ArrayList<Feature>(); groups.put(f.group,l);} l.add(f);} for(Map.Entry<String,List<Feature>>e:groups.entrySet()){ TextView g=new TextView(this); g.setText(e.getKey()+" · "+e.getValue().size()+" 项"); g.setTextSize(13); g.setTypeface(null,Typeface.BOLD); g.setTextColor(GOLD); g.setPadding(dp(2),dp(18),0,dp(9)); cardsBox.addView(g); for(Feature f:e.getValue())cardsBox.addView(card(f)); } TextView note=new TextView(this); note.setText("说明：普通用户能看到全部功能，但点开会提示 VIP 专属；VIP 生效后可直接进入。功能目录已缓存到本机，断网也能查看。"); note.setTextSize(11); note.setTextColor(0xffa58a55); note.setLineSpacing(dp(2),1); note.setPadding(dp(2),dp(14),dp(2),dp(8)); cardsBox.addView(note); }
    /**
     * Creates a new statusView on every render, because removeAllViews dropped the previous one.
     * The purchase button appears only for non-VIP users. Styling and text follow the vip field as
     * it stood when render ran.
     */
    private void addHero(){ LinearLayout hero=new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); hero.setPadding(dp(16),dp(16),dp(16),dp(15)); hero.setBackground(roundedBackground(0xfffffdf7,20,0xfff0e2c1)); TextView title=new TextView(this); title.setText("把网盘变成工作站"); title.setTextSize(17); title.setTypeface(null,Typeface.BOLD); title.setTextColor(GOLD); hero.addView(title); TextView desc=new TextView(this); desc.setText("应用仓库、秒传、分享增强、全文搜索、智能选路、在线解压、相册备份、保险箱、WebDAV、离线下载、直链图床、AI 文档、家庭空间、视频字幕，一次配齐。"); desc.setTextSize(12); desc.setTextColor(0xff8b6d2c); desc.setLineSpacing(dp(2),1); desc.setPadding(0,dp(7),0,0); hero.addView(desc); statusView=new TextView(this); statusView.setTextSize(12); statusView.setPadding(dp(10),dp(7),dp(10),dp(7)); statusView.setGravity(Gravity.CENTER); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-2,-2); sp.topMargin=dp(10); hero.addView(statusView,sp); if(!vip){ TextView buy=new TextView(this); buy.setText("开通 VIP"); buy.setTextSize(12); buy.setTypeface(null,Typeface.BOLD); buy.setTextColor(Color.WHITE); buy.setGravity(Gravity.CENTER); buy.setBackground(roundedBackground(0xffd4a72c,999,0)); buy.setPadding(dp(14),dp(8),dp(14),dp(8)); buy.setOnClickListener(new View.OnClickListener(){public void onClick(View v){startActivity(new Intent(VipActivity.this,MemberActivity.class));}}); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-2,-2); bp.topMargin=dp(9); hero.addView(buy,bp); } if(statusView!=null){ if(vip){statusView.setText("👑 VIP 已生效，全部功能可使用");statusView.setTextColor(GOLD_DARK);statusView.setBackground(roundedBackground(0xfffffdf7,999,0xffecd9a9));} else {statusView.setText("🔒 当前为普通用户，功能可查看但不能使用");statusView.setTextColor(0xffa47a12);statusView.setBackground(roundedBackground(0xfffff8e5,999,0xffecd9a9));}} LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2); hp.topMargin=dp(14); cardsBox.addView(hero,hp); }
    /**
     * The click handler checks App.isVipActive() again at tap time rather than relying on the vip
     * field, so a stale render cannot open a feature. The key offline goes to its own activity;
     * any other key opens VipFeatureActivity with the key and name as extras.
     */
    private View card(final Feature f){ LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14),dp(13),dp(14),dp(12)); card.setBackground(roundedBackground(vip?0xfffffdf9:0xfffffdf8,17,0xffefe3c8)); card.setElevation(dp(1)); LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); TextView icon=new TextView(this); icon.setText(f.icon); icon.setTextSize(20); icon.setGravity(Gravity.CENTER); icon.setBackground(roundedBackground(0xfffff6df,12,0xfff0dfb7)); top.addView(icon,new LinearLayout.LayoutParams(dp(40),dp(40))); LinearLayout mid=new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL); mid.setPadding(dp(10),0,0,0); top.addView(mid,new LinearLayout.LayoutParams(0,-2,1)); LinearLayout tr=new LinearLayout(this); tr.setOrientation(LinearLayout.HORIZONTAL); tr.setGravity(Gravity.CENTER_VERTICAL); TextView name=new TextView(this); name.setText(f.name); name.setTextSize(14); name.setTypeface(null,Typeface.BOLD); name.setTextColor(GOLD); tr.addView(name); TextView tag=new TextView(this); tag.setText("VIP"); tag.setTextSize(10); tag.setTypeface(null,Typeface.BOLD); tag.setTextColor(Color.WHITE); tag.setGravity(Gravity.CENTER); tag.setBackground(roundedBackground(0xffd4a72c,999,0)); tag.setPadding(dp(6),dp(2),dp(6),dp(2)); LinearLayout.LayoutParams btp=new LinearLayout.LayoutParams(-2,-2); btp.leftMargin=dp(5); tr.addView(tag,btp); mid.addView(tr); TextView d=new TextView(this); d.setText(f.desc); d.setTextSize(11); d.setTextColor(0xff9b7b35); d.setLineSpacing(dp(1),1); d.setPadding(0,dp(4),0,0); mid.addView(d); if(!vip){ TextView lock=new TextView(this); lock.setText("🔒"); lock.setTextSize(14); lock.setGravity(Gravity.CENTER); top.addView(lock,new LinearLayout.LayoutParams(dp(26),dp(32))); } card.addView(top); LinearLayout bottom=new LinearLayout(this); bottom.setOrientation(LinearLayout.HORIZONTAL); bottom.setGravity(Gravity.CENTER_VERTICAL); bottom.setPadding(0,dp(10),0,0); TextView l=new TextView(this); l.setText(vip?"点击使用":"VIP 专属"); l.setTextSize(11); l.setTextColor(vip?0xffad8a3e:0xffa37a11); bottom.addView(l,new LinearLayout.LayoutParams(0,-2,1)); TextView action=new TextView(this); action.setText(vip?"打开 →":"🔒 未解锁"); action.setTextSize(11); action.setTextColor(vip?GOLD_DARK:0xffa37a11); action.setGravity(Gravity.CENTER); action.setPadding(dp(9),dp(5),dp(9),dp(5)); action.setBackground(roundedBackground(vip?0xffffffff:0xfffff7e2,9,0xffead8ad)); bottom.addView(action); card.addView(bottom); card.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ if(!App.isVipActive()){ Toast.makeText(VipActivity.this,"这是 VIP 专属功能，普通用户可以看到但不能使用",Toast.LENGTH_SHORT).show(); return; } if("offline".equals(f.key)){ startActivity(new Intent(VipActivity.this,OfflineActivity.class)); return; } Intent i=new Intent(VipActivity.this,VipFeatureActivity.class); i.putExtra("key",f.key); i.putExtra("name",f.name); startActivity(i); } }); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2); cp.bottomMargin=dp(10); card.setLayoutParams(cp); return card; }

    /**
     * Request code 70 links this request to onRequestPermissionsResult. When Perms reports no
     * permissions to ask for, the service starts at once without a dialog.
     */
    private void requestAlbumBackup(){ if(!App.isVipActive()){Toast.makeText(this,"VIP 专属功能，开通后使用相册自动备份",Toast.LENGTH_SHORT).show();return;} String[] perms=Perms.corePermissions(this); if(perms.length==0){startService(new Intent(this,AlbumBackupService.class));return;} requestPermissions(perms,70);} 
    /**
     * Reacts only to request code 70 and then starts the backup service; the grant results in r
     * are not read.
     */
    @Override public void onRequestPermissionsResult(int c,String[]p,int[]r){ super.onRequestPermissionsResult(c,p,r); if(c==70)startService(new Intent(this,AlbumBackupService.class)); }
    /**
     * The radius is given in dp. A border of 0 means no stroke, so a fully transparent border
     * colour cannot be requested. A radius of 999 dp is far larger than the small tags and buttons
     * that use it, which gives them fully rounded ends.
     */
    private GradientDrawable roundedBackground(int fill, int radiusDp, int border){ GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radiusDp)); if(border!=0)d.setStroke(dp(1),border); return d; }
    /**
     * Rounds to the nearest pixel; at density 2.75, dp(10) = 27.5 + 0.5, which truncates to 28 px.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+.5f); }
}
