/*
 * Builds the signed-in user's profile screen, wires its rows to other screens, and opens an
 * account dialog for editing email, password and avatar. onCreate first fills the views from
 * values cached in App and its prefs, then calls loadAll, which runs four API calls on one
 * background thread and applies each successful result on the UI thread. Every edit action follows
 * the same pattern: the API call runs on a new thread, then on the UI thread the new values are
 * saved through App and the visible views are refreshed. The AI switch reads and writes a flag
 * held by App, and it is re-bound on each resume.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/** 我的 / 个人中心 */
public class ProfileActivity extends Activity {

    /**
     * Kept as fields because bindAiAuto runs again from onResume and from dialog callbacks. Either
     * view may be missing from the layout, so every use checks for null.
     */
    private Switch swAiProfile;
    private TextView tvAiProfile;

    /**
     * The login check must come before setContentView. When it fails, the early return skips every
     * findViewById below, so no view lookups run on a finishing activity.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!App.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish(); return;
        }
        setContentView(R.layout.activity_profile);

        TextView tvVer = findViewById(R.id.tvVersion);
        // Null-checked, so a layout without tvVersion still works.
        if (tvVer != null) tvVer.setText("易云储 v1.0 · 数据只存在你的私有云");

        // AI 智能体管理快捷入口
        swAiProfile = findViewById(R.id.swAiProfile);
        tvAiProfile = findViewById(R.id.tvAiProfile);
        findViewById(R.id.btnAiManage).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, AiAgentActivity.class));
            }
        });
        // A click listener is used instead of a checked-change listener, so toggleAiAuto decides
        // the outcome. The click has already flipped the switch on screen. toggleAiAuto calls
        // bindAiAuto on the turn-off path and from both dialog buttons, which puts the switch back
        // to the value App stores.
        if (swAiProfile != null) {
            swAiProfile.setClickable(true);
            swAiProfile.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleAiAuto(); } });
        }
        // Sets the switch and label from App before the user can touch them.
        bindAiAuto();

        // 账号信息中心
        findViewById(R.id.avatarBox).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showProfileInfo(); } });
        findViewById(R.id.btnProfileInfo).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showProfileInfo(); } });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // One listener is shared by both member entry points, so the two always open the same
        // screen.
        View.OnClickListener memberClick = new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ProfileActivity.this, MemberActivity.class));
        }};
        findViewById(R.id.btnMember).setOnClickListener(memberClick);
        findViewById(R.id.btnMember2).setOnClickListener(memberClick);
        findViewById(R.id.btnCheckin).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            checkin();
        }});
        findViewById(R.id.btnShares).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ProfileActivity.this, SharesActivity.class));
        }});
        findViewById(R.id.btnAdmin).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The role is read from prefs again at click time, not from the isAdmin flag computed
            // below. The button is also hidden for non-admins further down.
            if (!"admin".equals(App.prefs().getString("role", "user"))) { toast("需要管理员权限"); return; }
            startActivity(new Intent(ProfileActivity.this, AdminActivity.class));
        }});
        findViewById(R.id.btnPermission).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ProfileActivity.this, PermissionActivity.class));
        }});
        findViewById(R.id.btnTransfer).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ProfileActivity.this, TransferActivity.class));
        }});
        findViewById(R.id.btnStats).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ProfileActivity.this, StatsActivity.class));
        }});
        findViewById(R.id.btnPlugins).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ProfileActivity.this, PluginActivity.class));
        }});
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ProfileActivity.this, SettingsActivity.class));
        }});
        findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ProfileActivity.this, UpdateActivity.class));
        }});
        findViewById(R.id.btnQq).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Social.openQqGroup(ProfileActivity.this, App.qqGroup());
        }});
        findViewById(R.id.btnShareApp).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Social.shareApp(ProfileActivity.this);
        }});
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Local state is cleared before LoginActivity starts. FLAG_ACTIVITY_CLEAR_TOP removes
            // any activities above an existing LoginActivity in the task, and finish() drops this
            // screen as well.
            App.logout(); Db.clearAll(); ThumbLoader.clearDisk();
            Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i); finish();
        }});

        // Falls back to "?" when no username is stored. The avatar letter is the upper-cased first
        // character, for example "alice" gives "A".
        String u = App.prefs().getString("username", "?");
        ((TextView) findViewById(R.id.tvUser)).setText(u);
        TextView letter = findViewById(R.id.tvAvatar);
        letter.setText(u == null || u.length()==0 ? "?" : u.substring(0,1).toUpperCase());
        // Shows the cached avatar straight away. applyAvatar keeps the letter view as the fallback
        // when there is no URL or loading fails.
        applyAvatar(App.email(), App.effectiveAvatar());
        boolean isAdmin = "admin".equals(App.prefs().getString("role", "user"));
        boolean isVip = App.isVipActive();
        ((TextView) findViewById(R.id.tvRoleTag)).setText(isAdmin ? "管理员" : (isVip ? "会员" : "普通用户"));
        TextView tvUser = findViewById(R.id.tvUser);
        if (isVip) tvUser.setTextColor(0xFFFFD36E);
        TextView badge = findViewById(R.id.tvVipBadge);
        if (badge != null) badge.setVisibility(isVip ? View.VISIBLE : View.GONE);
        // refreshMemberCard sets tvUser's colour, the VIP badge and the role tag again, and it
        // also resets the colour to white for non-VIP users. The values it writes are the ones
        // that stay on screen.
        refreshMemberCard();
        // Hidden for anyone whose cached role is not "admin". The click handler above checks the
        // role again.
        findViewById(R.id.btnAdmin).setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.tvPermValue)).setText(Perms.summary(this));
        // Shows the cached group number first. loadAll overwrites it with the server value once
        // config_get succeeds. An empty value shows the "not set" text.
        String g = App.qqGroup();
        TextView tvQqValue = findViewById(R.id.tvQqValue);
        if (tvQqValue != null) tvQqValue.setText(g.length()>0 ? "QQ 群 "+g+" · 点此加入" : "管理员暂未设置群号");

        loadAll();
    }

    /**
     * The permission summary and the AI switch are read again on every resume. Changes made while
     * another screen was in front then show up here without recreating the activity.
     */
    @Override protected void onResume() {
        super.onResume();
        TextView tv = findViewById(R.id.tvPermValue);
        if (tv != null) tv.setText(Perms.summary(this));
        bindAiAuto();
    }

    /**
     * Runs the four calls one after another on a single worker thread, then applies every result
     * in one UI-thread runnable. Each block checks its own "ok" flag, so one failed call does not
     * stop the others from updating. It is called from onCreate, after a saved email and after a
     * successful check-in.
     */
    private void loadAll() {
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject lv = Api.call("level_get");
            final JSONObject st = Api.call("storage_get");
            final JSONObject prof = Api.call("user_profile");
            final JSONObject cfgResp = Api.call("config_get");
            runOnUiThread(new Runnable() { @Override public void run() {
                // The config block stores the QQ group and the lobby flags through App before
                // updating the visible text.
                if (cfgResp.optBoolean("ok")) {
                    JSONObject d = cfgResp.optJSONObject("data");
                    if (d != null) {
                        String group = d.optString("qq_group", "");
                        App.saveQqGroup(group);
                        // Only the string "0" disables a flag. A missing key defaults to "1", so
                        // an absent lobby_enabled saves true, and "0" saves false.
                        App.saveLobbyFlags(!"0".equals(d.optString("lobby_enabled", "1")), !"0".equals(d.optString("lobby_send_enabled", "1")));
                        TextView tv = findViewById(R.id.tvQqValue);
                        if (tv != null) tv.setText(group.length()>0 ? "QQ 群 "+group+" · 点此加入" : "管理员暂未设置群号");
                    }
                }
                if (prof.optBoolean("ok")) {
                    JSONObject d = prof.optJSONObject("data");
                    JSONObject u = d == null ? null : d.optJSONObject("user");
                    if (u != null) {
                        // An email missing from the server falls back to the cached one. An empty
                        // avatar is replaced by the gravatar URL built from that email, then saved
                        // and shown.
                        String em = u.optString("email", App.email());
                        String av = u.optString("avatar", "");
                        if (av.length()==0) av = App.gravatarUrl(em);
                        App.saveAvatar(em, av);
                        applyAvatar(em, av);
                    }
                    // Runs whenever the call reports ok, even when "user" is absent.
                    // refreshMemberCard then re-reads the member state App now holds.
                    App.saveMemberFromJson(d);
                    refreshMemberCard();
                }
                if (lv.optBoolean("ok")) {
                    JSONObject d = lv.optJSONObject("data");
                    if (d != null) {
                        // Example: level 3, 120 points, next level 4 at min_points 200 gives "Lv.3
                        // · 积分 120 · 再得 80 分升 Lv.4". Math.max keeps the gap at 0 when points
                        // already exceed the threshold. A missing "next" object shows the
                        // max-level text.
                        String text = "Lv."+d.optInt("level")+" · 积分 "+d.optInt("points");
                        JSONObject nx = d.optJSONObject("next");
                        if (nx != null) {
                            int need = nx.optInt("min_points") - d.optInt("points");
                            text += " · 再得 "+Math.max(need,0)+" 分升 Lv."+nx.optInt("level");
                        } else text += " · 已是满级 🎉";
                        ((TextView) findViewById(R.id.tvLevel)).setText(text);
                    }
                }
                if (st.optBoolean("ok")) {
                    JSONObject d = st.optJSONObject("data");
                    if (d != null) {
                        // A quota of 0 or less shows the unlimited text and a 0 progress bar.
                        // Otherwise percent is clamped to 0..100 and truncated: 57.8 shows as 57,
                        // and 130 shows as 100.
                        long used = d.optLong("used"), quota = d.optLong("quota");
                        ((TextView) findViewById(R.id.tvStorage)).setText(FileAdapter.human(used));
                        ((TextView) findViewById(R.id.tvPercent))
                                .setText(quota>0 ? d.optDouble("percent",0)+"% / "+FileAdapter.human(quota) : "不限容量");
                        ProgressBar pb = findViewById(R.id.pbProfile);
                        if (pb != null) pb.setProgress(quota>0 ? (int)Math.max(0,Math.min(100,d.optDouble("percent",0))) : 0);
                    }
                }
            }});
        }}).start();
    }

    /**
     * Reads only App state and makes no network call, so it is cheap to call again after loadAll
     * saves new member data. Every view is null-checked.
     */
    private void refreshMemberCard() {
        boolean isVip = App.isVipActive();
        boolean enabled = App.memberEnabled();
        TextView tvState = findViewById(R.id.tvVipState);
        TextView tvBadge = findViewById(R.id.tvVipTag);
        TextView tvSub = findViewById(R.id.tvVipSub);
        TextView tvBalance = findViewById(R.id.tvBalance);
        TextView tvRight = findViewById(R.id.tvMemberRight);
        if (tvState != null) tvState.setText(isVip ? "易云储会员" : (enabled ? "会员中心" : "会员功能未开启"));
        if (tvBadge != null) {
            // An active VIP with vipExpireAt() of 0 or less is labelled permanent. Otherwise the
            // plain member label is shown. Non-VIP users see the "not activated" text.
            tvBadge.setText(isVip ? (App.vipExpireAt()>0 ? "会员" : "永久") : "未开通");
            tvBadge.setTextColor(isVip ? 0xFF6B4A06 : 0xFF8A6A18);
        }
        // The expiry text is appended only when App provides a non-empty one. For non-VIP users
        // the text depends on whether membership is enabled at all.
        if (tvSub != null) tvSub.setText(isVip ?
                "会员不限容量" + (App.vipExpireText().length()>0 ? " · " + App.vipExpireText() : "") :
                (enabled ? "开通会员，不限容量，金色标识" : "管理员暂未开启会员功能"));
        // The balance is kept in cents, for example 1234 shows as "12.34". Locale.US keeps the
        // decimal point a dot whatever the device locale is.
        if (tvBalance != null) tvBalance.setText("余额 ¥" + String.format(Locale.US, "%.2f", App.balanceCents()/100.0));
        if (tvRight != null) tvRight.setText(isVip ? "续费会员" : "开通 / 充值");
        TextView tvUser = findViewById(R.id.tvUser);
        if (tvUser != null) tvUser.setTextColor(isVip ? 0xFFFFD36E : 0xFFFFFFFF);
        TextView badge = findViewById(R.id.tvVipBadge);
        if (badge != null) badge.setVisibility(isVip ? View.VISIBLE : View.GONE);
        TextView role = findViewById(R.id.tvRoleTag);
        if (role != null) role.setText("admin".equals(App.prefs().getString("role", "user")) ? "管理员" : (isVip ? "会员" : "普通用户"));
    }

    /**
     * An empty URL falls back to a gravatar URL built from the email. If that is empty too, only
     * the letter is shown. Otherwise the image is shown before loading finishes, and the callback
     * switches back to the letter if loading fails. The callback looks the views up again and
     * skips all work once the activity is finishing.
     */
    private void applyAvatar(String email, String url) {
        TextView letter = findViewById(R.id.tvAvatar);
        ImageView image = findViewById(R.id.ivAvatar);
        if (letter == null || image == null) return;
        if (url == null || url.length()==0) url = App.gravatarUrl(email);
        if (url.length()==0) {
            image.setVisibility(View.GONE); letter.setVisibility(View.VISIBLE); return;
        }
        image.setVisibility(View.VISIBLE); letter.setVisibility(View.GONE);
        AvatarLoader.load(image, url, new AvatarLoader.Callback() {
            @Override public void onLoaded(boolean ok) {
                if (isFinishing()) return;
                if (!ok) {
                    ImageView iv = findViewById(R.id.ivAvatar);
                    TextView tv = findViewById(R.id.tvAvatar);
                    if (iv != null) iv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, dp(430) = 1182.5 +
     * 0.5, which gives 1183.
     */
    private int dp(int v) { return (int)(getResources().getDisplayMetrics().density * v + .5f); }

    /**
     * Fills the account dialog from cached prefs first so it opens without waiting. A background
     * user_profile call then overwrites those fields, but only if the dialog is still showing.
     * Each action row dismisses the dialog before it opens the next editor or screen.
     */
    private void showProfileInfo() {
        // 透明窗口背景 + 背景遮罩
        final Dialog dialog = new Dialog(this);
        // The no-title feature has to be requested before setContentView. Android rejects
        // requestFeature once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_profile_center);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the layout's own background shape show.
            // FLAG_DIM_BEHIND with 0.46 darkens the screen behind the dialog.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.46f);
        }

        // 提前拿出需要更新的文本节点
        final TextView letter = dialog.findViewById(R.id.tvProfileLetter);
        final ImageView ivAvatar = dialog.findViewById(R.id.ivProfileAvatar);
        final TextView tvName = dialog.findViewById(R.id.tvProfileName);
        final TextView tvEmail = dialog.findViewById(R.id.tvProfileEmail);
        final TextView tvIdentity = dialog.findViewById(R.id.tvProfileIdentity);
        final TextView tvLevel = dialog.findViewById(R.id.tvProfileLevel);
        final TextView tvAccount = dialog.findViewById(R.id.tvProfileAccount);
        final TextView tvCreated = dialog.findViewById(R.id.tvProfileCreated);
        final TextView tvRowEmailSub = dialog.findViewById(R.id.tvProfileRowEmailSub);
        final TextView tvVersion = dialog.findViewById(R.id.tvProfileVersion);

        String username = App.prefs().getString("username", "用户");
        String nickname = App.prefs().getString("nickname", "");
        String email = App.email();
        String role = App.prefs().getString("role", "user");

        // An empty username shows "易" as the placeholder letter.
        if (letter != null) letter.setText(username == null || username.length()==0 ? "易" : username.substring(0,1).toUpperCase());
        if (tvName != null) tvName.setText(nickname != null && nickname.length()>0 ? nickname : username);
        if (tvEmail != null) tvEmail.setText(email != null && email.length()>0 ? email : "未绑定邮箱");
        if (tvRowEmailSub != null) tvRowEmailSub.setText(email != null && email.length()>0 ? "当前 " + email : "用于接收验证码与找回密码");
        if (tvAccount != null) tvAccount.setText(username);
        // Shows a dash until the server supplies created_at.
        if (tvCreated != null) tvCreated.setText("—");
        if (tvIdentity != null) tvIdentity.setText("admin".equals(role) ? "管理员" : (App.isVipActive() ? "VIP 会员" : "普通用户"));
        if (tvLevel != null) {
            // Copies whatever loadAll last wrote on the main screen. The "Lv.1 新手" fallback is
            // used only when that view is missing.
            TextView mainLevel = findViewById(R.id.tvLevel);
            tvLevel.setText(mainLevel == null ? "Lv.1 新手" : mainLevel.getText().toString());
        }
        if (tvVersion != null) tvVersion.setText("易云储 v1.0 · 账号安全中心");

        // Uses the cached avatar only when it is non-empty. Unlike applyAvatar, there is no
        // gravatar fallback here, so without one the letter stays visible.
        String avatar = App.effectiveAvatar();
        if (avatar != null && avatar.length()>0 && ivAvatar != null) {
            ivAvatar.setVisibility(View.VISIBLE);
            if (letter != null) letter.setVisibility(View.GONE);
            AvatarLoader.load(ivAvatar, avatar, new AvatarLoader.Callback() {
                @Override public void onLoaded(boolean ok) {
                    // Checks isShowing so a dismissed dialog is left alone. A failed load swaps
                    // the letter back in.
                    if (dialog.isShowing() && !ok && ivAvatar != null && letter != null) {
                        ivAvatar.setVisibility(View.GONE);
                        letter.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Each action dismisses the dialog first, so it does not stay behind the editor or screen
        // that opens next.
        final View.OnClickListener editEmailClick = new View.OnClickListener() { @Override public void onClick(View v) {
            dialog.dismiss();
            showEmailEditor();
        }};
        final View.OnClickListener editPasswordClick = new View.OnClickListener() { @Override public void onClick(View v) {
            dialog.dismiss();
            changePass();
        }};
        final View.OnClickListener forgotClick = new View.OnClickListener() { @Override public void onClick(View v) {
            dialog.dismiss();
            Intent i = new Intent(ProfileActivity.this, ForgotPasswordActivity.class);
            // Passes the current email under the "email" extra.
            i.putExtra("email", App.email());
            startActivity(i);
        }};
        final View.OnClickListener avatarClick = new View.OnClickListener() { @Override public void onClick(View v) {
            dialog.dismiss();
            pickAvatar();
        }};
        final View.OnClickListener avatarResetClick = new View.OnClickListener() { @Override public void onClick(View v) {
            dialog.dismiss();
            resetAvatar();
        }};

        View btnClose = dialog.findViewById(R.id.btnProfileClose);
        if (btnClose != null) btnClose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); }});
        View btnDone = dialog.findViewById(R.id.btnProfileDone);
        if (btnDone != null) btnDone.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); }});
        View avatarWrap = dialog.findViewById(R.id.profileAvatarWrap);
        if (avatarWrap != null) avatarWrap.setOnClickListener(avatarClick);
        View btnChangeAvatar = dialog.findViewById(R.id.btnProfileChangeAvatar);
        if (btnChangeAvatar != null) btnChangeAvatar.setOnClickListener(avatarClick);
        View btnResetAvatar = dialog.findViewById(R.id.btnProfileResetAvatar);
        if (btnResetAvatar != null) btnResetAvatar.setOnClickListener(avatarResetClick);
        View rowEmail = dialog.findViewById(R.id.rowProfileEmail);
        if (rowEmail != null) rowEmail.setOnClickListener(editEmailClick);
        View rowPass = dialog.findViewById(R.id.rowProfilePassword);
        if (rowPass != null) rowPass.setOnClickListener(editPasswordClick);
        View rowForgot = dialog.findViewById(R.id.rowProfileForgot);
        if (rowForgot != null) rowForgot.setOnClickListener(forgotClick);

        // A fresh fetch just for the dialog. The UI runnable exits if the dialog was closed
        // meanwhile or the call failed, so a late reply never touches a dismissed dialog.
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("user_profile");
            runOnUiThread(new Runnable() { @Override public void run() {
                if (!dialog.isShowing() || !r.optBoolean("ok")) return;
                JSONObject data = r.optJSONObject("data");
                JSONObject u = data == null ? null : data.optJSONObject("user");
                if (u == null) return;
                String nn = u.optString("nickname", "");
                String un = u.optString("username", "用户");
                String em = u.optString("email", App.email());
                String ro = u.optString("role", "user");
                String ca = u.optString("created_at", "");
                if (tvName != null) tvName.setText(nn.length()>0 ? nn : un);
                if (tvEmail != null) tvEmail.setText(em.length()>0 ? em : "未绑定邮箱");
                if (tvRowEmailSub != null) tvRowEmailSub.setText(em.length()>0 ? "当前 " + em : "用于接收验证码与找回密码");
                // The server username is preferred, with the cached one used when it is absent.
                if (tvAccount != null) tvAccount.setText(u.optString("username", App.prefs().getString("username", "")));
                if (tvCreated != null) tvCreated.setText(ca.length()>0 ? ca : "—");
                if (tvIdentity != null) {
                    // VIP status here comes from the server's is_vip being exactly 1. The first
                    // fill used App.isVipActive instead.
                    boolean vip = u.optInt("is_vip", 0)==1;
                    tvIdentity.setText("admin".equals(ro) ? "管理员" : (vip ? "VIP 会员" : "普通用户"));
                }
                if (tvLevel != null) {
                    String lvName = u.optString("level_name", "");
                    // The level defaults to 1. The name is appended only when present, for example
                    // level 2 with an empty name gives "Lv.2".
                    int lv = u.optInt("level", 1);
                    tvLevel.setText("Lv."+lv + (lvName.length()>0 ? " " + lvName : ""));
                }
                String av = u.optString("avatar", "");
                // The avatar is persisted with App.saveAvatar, but only when a non-empty URL is
                // shown in the dialog.
                if (av.length()==0) av = App.gravatarUrl(em);
                if (av.length()>0 && ivAvatar != null) {
                    App.saveAvatar(em, av);
                    ivAvatar.setVisibility(View.VISIBLE);
                    if (letter != null) letter.setVisibility(View.GONE);
                    AvatarLoader.load(ivAvatar, av, new AvatarLoader.Callback() {
                        @Override public void onLoaded(boolean ok) {
                            if (dialog.isShowing() && !ok && ivAvatar != null && letter != null) {
                                ivAvatar.setVisibility(View.GONE); letter.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }});
        }}).start();

        // After showing, the window is capped at 92% of screen width or 430dp, and 86% of height
        // or 720dp. On a 1080x2400 screen at density 2.75, the width is 993 (under 1183). The
        // height of 2064 is cut to 1980.
        dialog.show();

        // 限制对话框宽高
        if (window != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int w = (int) (dm.widthPixels * 0.92f);
            int max = dp(430);
            if (w > max) w = max;
            int h = (int) (dm.heightPixels * 0.86f);
            int maxH = dp(720);
            if (h > maxH) h = maxH;
            window.setLayout(w, h);
        }
    }

    /**
     * The field is prefilled with the current email and the cursor is placed at the end. An empty
     * value is accepted and sent as is. The hint states the email only drives the default avatar.
     */
    private void showEmailEditor() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(4), dp(2), dp(4), 0);
        final EditText email = new EditText(this);
        email.setSingleLine(true); email.setHint("name@example.com"); email.setText(App.email());
        email.setSelection(email.getText().length()); email.setTextSize(15);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        box.addView(email);
        TextView hint = new TextView(this); hint.setText("邮箱只用于生成默认头像，不影响登录账号；自定义头像会保留。"); hint.setTextSize(11.5f); hint.setTextColor(0xFF8A96A8); hint.setLineSpacing(dp(2),1f); hint.setPadding(0,dp(4),0,dp(2));
        box.addView(hint);
        new GlassDialog.Builder(this)
                .setTitle("✉ 修改注册邮箱")
                .setView(box)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {
                    String value = email.getText().toString().trim();
                    // Only non-empty input is checked against Patterns.EMAIL_ADDRESS. A badly
                    // formed address shows a toast and is not saved.
                    if (value.length()>0 && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) { toast("邮箱格式不正确"); return; }
                    saveEmail(value);
                }})
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Prefers the email and avatar the server returns, and falls back to the submitted email and
     * its gravatar URL. loadAll then refreshes the level, storage, profile and config blocks.
     */
    private void saveEmail(final String email) {
        toast("正在保存邮箱…");
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("user_update_email", "email", email);
            runOnUiThread(new Runnable() { @Override public void run() {
                if (!r.optBoolean("ok")) { toast(r.optString("msg","邮箱修改失败")); return; }
                JSONObject d = r.optJSONObject("data");
                String em = d == null ? email : d.optString("email", email);
                String av = d == null ? "" : d.optString("avatar", "");
                if (av.length()==0) av = App.gravatarUrl(em);
                App.saveAvatar(em, av);
                applyAvatar(em, av);
                toast(r.optString("msg", "邮箱已更新"));
                loadAll();
            }});
        }}).start();
    }

    /**
     * CATEGORY_OPENABLE limits results to content that can be opened as a stream for upload.
     * Starting the chooser is wrapped so a device with no picker gets a toast instead of a crash.
     * Request code 9102 must match onActivityResult.
     */
    private void pickAvatar() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(Intent.createChooser(i, "选择头像图片"), 9102); }
        catch (Exception e) { toast("没有可用的图片选择器"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Uploads only for this request code, an OK result and a non-null content Uri. Cancelled
        // picks are ignored.
        if (req == 9102 && res == RESULT_OK && data != null && data.getData() != null) uploadAvatar(data.getData());
    }

    /**
     * On success, the avatar is saved and shown only when the server returns a non-empty URL,
     * otherwise the current one is kept. The success toast appears in both cases.
     */
    private void uploadAvatar(final Uri uri) {
        toast("正在上传头像…");
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.upload("user_avatar", uri);
            runOnUiThread(new Runnable() { @Override public void run() {
                if (!r.optBoolean("ok")) { toast(r.optString("msg","头像上传失败")); return; }
                JSONObject d = r.optJSONObject("data");
                String av = d == null ? "" : d.optString("avatar", "");
                if (av.length()>0) {
                    App.saveAvatar(App.email(), av);
                    applyAvatar(App.email(), av);
                }
                toast("头像已更新，所有端同步显示");
            }});
        }}).start();
    }

    /**
     * The server's message, or the default text, is toasted whether or not the reset succeeded. On
     * success, an empty returned avatar falls back to the gravatar URL for the cached email.
     */
    private void resetAvatar() {
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("user_avatar_reset");
            runOnUiThread(new Runnable() { @Override public void run() {
                toast(r.optString("msg", "已恢复默认头像"));
                if (r.optBoolean("ok")) {
                    JSONObject d = r.optJSONObject("data");
                    String av = d == null ? "" : d.optString("avatar", "");
                    if (av.length()==0) av = App.gravatarUrl(App.email());
                    App.saveAvatar(App.email(), av);
                    applyAvatar(App.email(), av);
                }
            }});
        }}).start();
    }

    /**
     * Uses the server message when there is one, otherwise generic success or failure text. Only a
     * successful check-in reloads everything, so the level and points line updates.
     */
    private void checkin() {
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("checkin");
            runOnUiThread(new Runnable() { @Override public void run() {
                toast(r.optString("msg", r.optBoolean("ok")?"签到成功":"签到失败"));
                if (r.optBoolean("ok")) loadAll();
            }});
        }}).start();
    }
    /**
     * Sends an action with alternating key/value varargs to Api.call and only toasts the outcome.
     * Nothing local changes afterwards.
     */
    private void apiVoid(final String action, final String... kv) {
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call(action, kv);
            runOnUiThread(new Runnable() { @Override public void run() {
                toast(r.optString("msg", r.optBoolean("ok")?"完成":"失败"));
            }});
        }}).start();
    }
    /**
     * Local checks run in order: the current and new passwords must be non-empty, the new one at
     * least 6 characters, and the confirmation must match exactly. For example "abc12" fails the
     * length check. An empty confirmation fails the match check. The current password is not
     * length-checked.
     */
    private void changePass() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(4),dp(2),dp(4),0);
        TextView hint = new TextView(this); hint.setText("修改后其它设备会自动退出，需要重新登录。"); hint.setTextSize(11.5f); hint.setTextColor(0xFF8A96A8); hint.setPadding(0,0,0,dp(6)); box.addView(hint);
        final EditText oldPwd = new EditText(this); oldPwd.setHint("当前密码"); oldPwd.setSingleLine(true); oldPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(oldPwd);
        final EditText newPwd = new EditText(this); newPwd.setHint("新密码（至少 6 位）"); newPwd.setSingleLine(true); newPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(newPwd);
        final EditText newPwd2 = new EditText(this); newPwd2.setHint("再输一遍新密码"); newPwd2.setSingleLine(true); newPwd2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(newPwd2);
        new GlassDialog.Builder(this)
                .setTitle("🔑 修改登录密码")
                .setView(box)
                .setPositiveButton("确认修改", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {
                    String o = oldPwd.getText().toString(), n = newPwd.getText().toString(), n2 = newPwd2.getText().toString();
                    if (o.length()==0 || n.length()==0) { toast("请填完整"); return; }
                    if (n.length()<6) { toast("新密码至少 6 位"); return; }
                    if (!n.equals(n2)) { toast("两次新密码不一致"); return; }
                    apiVoid("user_update_password", "old_password", o, "new_password", n);
                }})
                .setNegativeButton("取消", null).show();
    }

    // ===== AI 文件智能体开关 =====
    private void bindAiAuto() {
        // Pushes App's stored flag to both the switch and its label. It is the single place where
        // the switch state is set from the flag.
        boolean on = App.aiAutoEnabled();
        if (swAiProfile != null) swAiProfile.setChecked(on);
        if (tvAiProfile != null) tvAiProfile.setText(on
                ? "已开启 · 会聊天 · 会整理"
                : "开启后会聊天 · 找文件 · 自动分类");
    }

    /**
     * Turning off takes effect at once with no confirmation. Turning on goes through a dialog.
     * Only the confirm button sets the flag and starts AiOrganizer.organizeAll, which comes after
     * bindAiAuto so the switch already shows the new state.
     */
    private void toggleAiAuto() {
        if (App.aiAutoEnabled()) {
            App.setAiAutoEnabled(false);
            bindAiAuto();
            toast("AI 文件智能体已关闭");
            return;
        }
        new GlassDialog.Builder(this)
                .setTitle("开启 AI 文件智能体")
                .setMessage("开启后会立即扫描当前目录里已有的文件。智能体会读 Word / PDF / PPT 的正文，再结合文件名判断：合同、发票、课件、会议纪要、截图、安装包、源码会分别进入对应分类，并给出置信度和判断理由。\n\n之后上传完成的文件继续自动整理；发现疑似重复文件只提醒、不擅自删除。子文件夹里已经整理好的文件不会重复嵌套，可随时关闭。")
                .setNegativeButton("暂不开启", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { bindAiAuto(); } })
                .setPositiveButton("开启", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {
                    App.setAiAutoEnabled(true);
                    bindAiAuto();
                    toast("AI 文件智能体已开启，正在读文件并生成分类");
                    AiOrganizer.organizeAll();
                }})
                .show();
    }

    /**
     * Builds a 46dp row with 8dp top margin: a 30dp icon cell, a label that takes the remaining
     * width by weight 1, and a trailing chevron. The whole row carries the click listener.
     */
    private View infoAction(String ic, String label, View.OnClickListener click) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.HORIZONTAL); box.setGravity(Gravity.CENTER_VERTICAL); box.setBackgroundResource(R.drawable.input_bg); box.setPadding(dp(12),0,dp(10),0);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(46)); lp.topMargin=dp(8); box.setLayoutParams(lp);
        TextView t=new TextView(this); t.setText(ic); t.setTextSize(15); t.setGravity(Gravity.CENTER); box.addView(t,new LinearLayout.LayoutParams(dp(30),dp(30)));
        TextView l=new TextView(this); l.setText(label); l.setTextSize(13.5f); l.setTextColor(0xFF0F1B2D); l.setPadding(dp(8),0,0,0); box.addView(l,new LinearLayout.LayoutParams(0,-1,1));
        TextView go=new TextView(this); go.setText("›"); go.setTextSize(18); go.setTextColor(0xFF8A96A8); box.addView(go); box.setOnClickListener(click); return box;
    }
    /**
     * Wraps the content at full width and wrap-content height, without fill-viewport or overscroll
     * effects.
     */
    private ScrollView dialogScroll(View content) { ScrollView s=new ScrollView(this); s.setFillViewport(false); s.setOverScrollMode(View.OVER_SCROLL_NEVER); s.addView(content,new FrameLayout.LayoutParams(-1,-2)); return s; }

    /**
     * Every caller here runs on the UI thread, from click handlers or inside runOnUiThread.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
