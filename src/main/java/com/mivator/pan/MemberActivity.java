/*
 * Runs the membership and top-up screen: the user picks a member plan or a recharge package plus a
 * payment method, the server creates an order, and PayActivity opens with it. Each resume fetches
 * pay_config on a background thread and stores plans, packages, methods and flags in fields. It
 * then re-renders the three option lists and the pay bar on the UI thread. The selected* fields
 * are the shared state: row click handlers write them and re-render, while pay() and updatePayHint
 * read them. A separate custom-amount path checks a typed yuan amount, converts it to cents and
 * orders through a wechat-channel method.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberActivity extends Activity {
    private LinearLayout planBox;
    private LinearLayout packageBox;
    private LinearLayout methodBox;
    private LinearLayout customPayBox;
    private EditText customAmount;
    private TextView customPayBtn;
    private TextView payHint;
    private TextView payAmount;
    private Button payBtn;

    /**
     * Replaced as a whole on every loadConfig; starting as empty arrays lets the render and length
     * checks run before the first response arrives.
     */
    private JSONArray plans = new JSONArray();
    private JSONArray packages = new JSONArray();
    private JSONArray methods = new JSONArray();

    /**
     * Holds either "vip" or "recharge"; it decides which list highlights selectedId and which
     * order type pay() sends.
     */
    private String selectedType = "vip";
    /**
     * An empty id means nothing is chosen, and both resetPayButton and pay() branch on that.
     */
    private String selectedId = "";
    private String selectedTitle = "";
    /**
     * Price in cents of the chosen row; for a package this is the paid amount, not the credited
     * amount including bonus.
     */
    private long selectedAmount = 0;
    /**
     * An empty plugin makes renderMethods auto-pick a method on its next call.
     */
    private String selectedPlugin = "";
    private String selectedChannel = "";
    private String selectedMethodName = "";
    private boolean payEnabled = false;
    private boolean memberEnabled = true;
    /**
     * Upper limit in cents for custom amounts; the default 1000000 allows at most 10000.00 yuan
     * until the server sends custom_max_cents.
     */
    private long customMaxCents = 1000000;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Logged-out users go to LoginActivity, and the return skips inflating the layout so no
        // views or listeners are set up.
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_member);
        planBox = findViewById(R.id.memberPlanBox);
        packageBox = findViewById(R.id.packageBox);
        methodBox = findViewById(R.id.methodBox);
        customPayBox = findViewById(R.id.customPayBox);
        customAmount = findViewById(R.id.customAmount);
        customPayBtn = findViewById(R.id.btnCustomPay);
        payHint = findViewById(R.id.tvPayHint);
        payAmount = findViewById(R.id.tvPayAmount);
        payBtn = findViewById(R.id.btnPay);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        findViewById(R.id.btnOrders).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showOrders(); } });
        payBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pay(); } });
        // Number plus decimal-flag input limits the keyboard, but payCustom still checks the
        // format because pasted text can bypass it.
        if (customAmount != null) customAmount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (customPayBtn != null) customPayBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { payCustom(); } });
    }

    /**
     * Loading here rather than in onCreate refetches config and member state whenever the screen
     * comes back to the foreground, for example after PayActivity closes.
     */
    @Override protected void onResume() { super.onResume(); loadConfig(); }

    private void loadConfig() {
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("pay_config");
            runOnUiThread(new Runnable() { @Override public void run() {
                // The response may arrive after the activity is closing, so touching views or
                // showing toasts is skipped then.
                if (isFinishing()) return;
                if (!r.optBoolean("ok")) { toast(r.optString("msg", "加载会员配置失败")); return; }
                JSONObject d = r.optJSONObject("data");
                if (d == null) return;
                // optJSONArray yields null for a missing or non-array key; each field falls back
                // to an empty array so later code only has to check length().
                plans = d.optJSONArray("plans"); if (plans == null) plans = new JSONArray();
                packages = d.optJSONArray("packages"); if (packages == null) packages = new JSONArray();
                methods = d.optJSONArray("methods"); if (methods == null) methods = new JSONArray();
                payEnabled = d.optBoolean("pay_enabled", false);
                memberEnabled = d.optBoolean("member_enabled", true);
                customMaxCents = d.optLong("custom_max_cents", 1000000);
                if (customPayBox != null) customPayBox.setVisibility(payEnabled ? View.VISIBLE : View.GONE);
                JSONObject user = d.optJSONObject("user");
                // The member data is saved before refreshSummary because the summary reads VIP
                // state and balance from App, not from this JSON.
                if (user != null) App.saveMemberFromJson(user);
                refreshSummary(user);
                // Every reload clears the selection, so no row is highlighted until the user taps
                // one, and renderMethods picks a method again.
                selectedId = "";
                // With members enabled and at least one plan the screen starts in "vip" mode;
                // otherwise it starts in "recharge" mode, e.g. plans empty gives "recharge".
                selectedType = memberEnabled && plans.length() > 0 ? "vip" : "recharge";
                selectedPlugin = "";
                selectedChannel = "";
                renderPlans();
                renderPackages();
                renderMethods();
                // Runs after renderMethods so the auto-selected method name is set before the hint
                // text is built.
                resetPayButton();
            }});
        }}).start();
    }

    private void refreshSummary(JSONObject cfgUser) {
        boolean vip = App.isVipActive();
        TextView name = findViewById(R.id.tvMemberName);
        TextView badge = findViewById(R.id.tvMemberBadge);
        TextView status = findViewById(R.id.tvMemberStatus);
        TextView expire = findViewById(R.id.tvMemberExpire);
        TextView balance = findViewById(R.id.tvMemberBalance);
        TextView quota = findViewById(R.id.tvMemberQuota);
        if (name != null) {
            name.setText(App.prefs().getString("username", "易云储会员"));
            name.setTextColor(vip ? 0xFFB17A12 : 0xFF5B4108);
        }
        if (badge != null) badge.setVisibility(vip ? View.VISIBLE : View.GONE);
        // Three status texts: active VIP, members enabled but not active, and member feature
        // disabled.
        if (status != null) status.setText(vip ? "会员不限容量 · 金色标识" : (memberEnabled ? "开通会员，不限容量，金色标识" : "管理员暂未开启会员功能"));
        // An active VIP with no expiry text is shown as permanent.
        if (expire != null) expire.setText(vip ? (App.vipExpireText().length() > 0 ? App.vipExpireText() : "永久会员") : "未开通");
        if (balance != null) balance.setText("¥" + money(App.balanceCents()));
        if (quota != null) {
            String q = cfgUser == null ? "" : cfgUser.optString("quota_text", "");
            // An empty or missing quota_text, including a null cfgUser, is shown as unlimited.
            quota.setText("容量\n" + (TextUtils.isEmpty(q) ? "不限" : q));
        }
    }

    private void renderPlans() {
        planBox.removeAllViews();
        // When membership is off, only a note is shown and no plan rows can be selected.
        if (!memberEnabled) {
            planBox.addView(note("会员功能已关闭，可先充值余额或联系管理员。"));
            return;
        }
        if (plans.length() == 0) { planBox.addView(note("管理员暂未配置会员套餐。")); return; }
        for (int i = 0; i < plans.length(); i++) {
            JSONObject p = plans.optJSONObject(i);
            if (p == null) continue;
            final String id = p.optString("id");
            final String title = p.optString("title", "会员套餐");
            // A missing days field counts as 30; zero or negative means permanent, so days 30
            // shows "30 天 · 不限容量".
            final int days = p.optInt("days", 30);
            final long cents = p.optLong("price_cents", 0);
            boolean chosen = selectedType.equals("vip") && selectedId.equals(id);
            final LinearLayout row = optionRow(title, days <= 0 ? "永久有效 · 不限容量" : (days + " 天 · 不限容量"), "¥" + money(cents), chosen);
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                selectedType = "vip";
                selectedId = id;
                selectedTitle = title;
                selectedAmount = cents;
                // Both lists are redrawn because the highlight may move from a package row to a
                // plan row; chosen depends on selectedType as well as id.
                renderPlans();
                renderPackages();
                updatePayHint();
            }});
            planBox.addView(row);
        }
    }

    private void renderPackages() {
        packageBox.removeAllViews();
        if (packages.length() == 0) { packageBox.addView(note("管理员暂未配置充值套餐。")); return; }
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.optJSONObject(i);
            if (p == null) continue;
            final String id = p.optString("id");
            final String title = p.optString("title", "余额充值");
            final long amount = p.optLong("amount_cents", 0);
            final long bonus = p.optLong("bonus_cents", 0);
            // With bonus, e.g. amount 1000 and bonus 200, the subtitle reads "到账 ¥12.00（赠 ¥2.00）"
            // while the price shows ¥10.00.
            String sub = bonus > 0 ? ("到账 ¥" + money(amount + bonus) + "（赠 ¥" + money(bonus) + "）") : "到账余额";
            boolean chosen = selectedType.equals("recharge") && selectedId.equals(id);
            final LinearLayout row = optionRow(title, sub, "¥" + money(amount), chosen);
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                selectedType = "recharge";
                selectedId = id;
                selectedTitle = title;
                selectedAmount = amount;
                renderPlans();
                renderPackages();
                updatePayHint();
            }});
            packageBox.addView(row);
        }
    }

    private void renderMethods() {
        methodBox.removeAllViews();
        // While payments are off, only a note is shown and no method is auto-selected, so pay()
        // also stops at its payEnabled check.
        if (!payEnabled) { methodBox.addView(note("支付功能已关闭，请联系管理员开启。")); return; }
        if (methods.length() == 0) { methodBox.addView(note("管理员暂未开启可用支付方式。")); return; }
        // Auto-selection runs in three passes: first a method marked default that is not a test
        // method, then the first non-test method, and finally index 0 even if it is a test method.
        if (selectedPlugin.length() == 0) {
            for (int i = 0; i < methods.length(); i++) {
                JSONObject m = methods.optJSONObject(i);
                if (m != null && m.optBoolean("default", false) && !m.optBoolean("test", false)) { selectMethod(m); break; }
            }
            if (selectedPlugin.length() == 0) for (int i = 0; i < methods.length(); i++) {
                JSONObject m = methods.optJSONObject(i);
                if (m != null && !m.optBoolean("test", false)) { selectMethod(m); break; }
            }
            if (selectedPlugin.length() == 0) {
                JSONObject m = methods.optJSONObject(0);
                if (m != null) selectMethod(m);
            }
        }
        for (int i = 0; i < methods.length(); i++) {
            final JSONObject m = methods.optJSONObject(i);
            if (m == null) continue;
            final String plugin = m.optString("plugin");
            final String channel = m.optString("channel");
            final String name = m.optString("name", "支付");
            // A row matches only when both plugin and channel are equal, since one plugin can
            // offer several channels.
            boolean chosen = selectedPlugin.equals(plugin) && selectedChannel.equals(channel);
            String sub = m.optBoolean("test", false) ? "自测用，不会真实扣款" : "跳转微信 / 支付宝完成支付";
            LinearLayout row = optionRow(name, sub, chosen ? "已选择" : "选择", chosen);
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                selectedPlugin = plugin;
                selectedChannel = channel;
                selectedMethodName = name;
                // Re-rendering redraws every row so that only the new choice shows "已选择";
                // selectedPlugin is now non-empty, so auto-selection is skipped.
                renderMethods();
                resetPayButton();
            }});
            methodBox.addView(row);
        }
    }

    private void selectMethod(JSONObject m) {
        selectedPlugin = m.optString("plugin");
        selectedChannel = m.optString("channel");
        selectedMethodName = m.optString("name", "支付");
    }

    private void resetPayButton() {
        if (payBtn == null) return;
        // The button's enabled state depends only on payments being on and at least one method
        // existing; a missing plan or package is caught later by pay() with a toast.
        payBtn.setEnabled(payEnabled && methods.length() > 0);
        payBtn.setAlpha((payEnabled && methods.length() > 0) ? 1f : 0.55f);
        if (selectedId.length() == 0) {
            if (payHint != null) payHint.setText("请选择套餐");
            if (payAmount != null) payAmount.setText("¥0.00");
        } else {
            updatePayHint();
        }
    }

    private void updatePayHint() {
        if (payHint != null) payHint.setText((selectedType.equals("vip") ? "会员 · " : "充值 · ") + selectedTitle + (selectedMethodName.length() > 0 ? " · " + selectedMethodName : ""));
        if (payAmount != null) payAmount.setText("¥" + money(selectedAmount));
    }

    /** 从已开通的非测试微信通道里挑一个（优先 hboqy，否则取第一个），自定义充值金额走它 */
    private JSONObject pickWechatMethod() {
        JSONObject pick = null;
        for (int i = 0; i < methods.length(); i++) {
            JSONObject m = methods.optJSONObject(i);
            if (m != null && !m.optBoolean("test", false) && "wechat".equals(m.optString("channel"))) {
                if ("hboqy".equals(m.optString("plugin"))) return m;
                if (pick == null) pick = m;
            }
        }
        // Returns null when no non-test method uses the wechat channel, and payCustom then tells
        // the user to use the regular methods.
        return pick;
    }

    private void payCustom() {
        if (!payEnabled) { toast("支付功能未开启"); return; }
        String s = customAmount == null ? "" : customAmount.getText().toString().trim();
        // The pattern allows no leading zeros and at most two decimals: "12.5" and "0.01" pass,
        // "012" and "1.234" fail.
        if (!s.matches("^(0|[1-9][0-9]*)(\\.[0-9]{1,2})?")) { toast("请输入正确金额，最多两位小数"); return; }
        // Math.round absorbs double error: "0.29" times 100 is 28.999999999999996, which rounds to
        // 29 cents.
        final long cents = Math.round(Double.parseDouble(s) * 100);
        // "0" and "0.00" pass the pattern but give 0 cents and are rejected here.
        if (cents < 1) { toast("金额不能小于 0.01 元"); return; }
        if (cents > customMaxCents) { toast("单笔金额不能超过 " + money(customMaxCents) + " 元"); return; }
        final JSONObject wx = pickWechatMethod();
        if (wx == null) { toast("后台暂未开启微信支付，请使用下方支付方式"); return; }
        final String plugin = wx.optString("plugin");
        final String channel = wx.optString("channel");
        // The button is disabled during the request so repeated taps do not create several orders;
        // it is re-enabled when the response arrives, whether it succeeded or failed.
        if (customPayBtn != null) { customPayBtn.setEnabled(false); customPayBtn.setText("创建订单…"); }
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("pay_create_custom", "amount_cents", String.valueOf(cents), "plugin", plugin, "channel", channel);
            runOnUiThread(new Runnable() { @Override public void run() {
                if (isFinishing()) return;
                if (customPayBtn != null) { customPayBtn.setEnabled(true); customPayBtn.setText("微信一键支付"); }
                if (!r.optBoolean("ok")) { toast(r.optString("msg", "创建订单失败")); return; }
                JSONObject d = r.optJSONObject("data");
                if (d == null) { toast("服务器返回异常"); return; }
                openPayOrder(d, plugin, cents, "自定义充值 ¥" + money(cents));
            }});
        }}).start();
    }

    /** 建单成功后统一跳支付页 */
    private void openPayOrder(JSONObject d, String plugin, long fallbackCents, String fallbackTitle) {
        Intent i = new Intent(this, PayActivity.class);
        // Server values win; the fallback title and amount apply only when the response lacks
        // those keys, while plugin always comes from the caller's chosen method.
        i.putExtra("order_no", d.optString("order_no"));
        i.putExtra("pay_url", d.optString("pay_url"));
        i.putExtra("title", d.optString("title", fallbackTitle));
        i.putExtra("amount_cents", d.optLong("amount_cents", fallbackCents));
        i.putExtra("plugin", plugin);
        i.putExtra("test_mode", d.optBoolean("test_mode", false));
        startActivity(i);
    }

    private void pay() {
        if (!payEnabled) { toast("支付功能未开启"); return; }
        if (selectedId.length() == 0) { toast("请先选择会员套餐或充值金额"); return; }
        if (selectedPlugin.length() == 0) { toast("请选择支付方式"); return; }
        payBtn.setEnabled(false);
        payBtn.setText("创建订单…");
        // The selection is captured now; taps on other plans or methods during the request do not
        // change the order that is created and opened.
        final String type = selectedType, id = selectedId, plugin = selectedPlugin, channel = selectedChannel, title = selectedTitle;
        final long amount = selectedAmount;
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("pay_create", "type", type, "plan_id", id, "plugin", plugin, "channel", channel);
            runOnUiThread(new Runnable() { @Override public void run() {
                if (isFinishing()) return;
                // The button is restored before checking ok, so it is usable again after both
                // failures and successful orders.
                payBtn.setEnabled(true);
                payBtn.setText("立即支付");
                if (!r.optBoolean("ok")) { toast(r.optString("msg", "创建订单失败")); return; }
                JSONObject d = r.optJSONObject("data");
                if (d == null) { toast("服务器返回异常"); return; }
                openPayOrder(d, plugin, amount, title);
            }});
        }}).start();
    }

    private void showOrders() {
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("pay_order_list");
            runOnUiThread(new Runnable() { @Override public void run() {
                if (isFinishing()) return;
                if (!r.optBoolean("ok")) { toast(r.optString("msg", "订单加载失败")); return; }
                JSONArray data = r.optJSONArray("data");
                // A missing data array and an empty one both produce the same "no orders" dialog.
                if (data == null || data.length() == 0) {
                    new GlassDialog.Builder(MemberActivity.this).setTitle("我的订单").setMessage("暂时还没有充值或会员订单。").setPositiveButton("知道了", null).show();
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // At most the first 12 orders are listed.
                for (int i = 0; i < data.length() && i < 12; i++) {
                    JSONObject o = data.optJSONObject(i);
                    if (o == null) continue;
                    // Only "paid" and "closed" get their own labels; any other or missing status
                    // shows as pending.
                    String st = o.optString("status").equals("paid") ? "已支付" : (o.optString("status").equals("closed") ? "已关闭" : "待支付");
                    sb.append(o.optString("title", "订单")).append(" · ¥").append(money(o.optLong("amount_cents"))).append(" · ").append(st).append("\n")
                      .append(o.optString("order_no")).append("\n\n");
                }
                // trim removes the trailing blank lines left after the last entry.
                new GlassDialog.Builder(MemberActivity.this).setTitle("我的订单").setMessage(sb.toString().trim()).setPositiveButton("关闭", null).show();
            }});
        }}).start();
    }

    private LinearLayout optionRow(String title, String sub, String price, boolean chosen) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row fills the width and fits its
        // content height.
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), dp(13), dp(14), dp(13)); row.setBackgroundResource(chosen ? R.drawable.vip_option_on : R.drawable.vip_option_bg); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(8); row.setLayoutParams(lp);
        // Zero width with weight 1 lets the title column take the leftover space and pushes the
        // price text to the right edge.
        LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL); mid.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView tv = new TextView(this); tv.setText(title); tv.setTextSize(14); tv.setTypeface(Typeface.DEFAULT_BOLD); tv.setTextColor(0xFF232637); mid.addView(tv);
        TextView st = new TextView(this); st.setText(sub); st.setTextSize(10.5f); st.setTextColor(0xFF8a8fa0); st.setPadding(0, dp(3), 0, 0); mid.addView(st); row.addView(mid);
        TextView pr = new TextView(this); pr.setText(price); pr.setTextSize(14); pr.setTypeface(Typeface.DEFAULT_BOLD); pr.setTextColor(chosen ? 0xFF9A6B00 : 0xFFB17A12); row.addView(pr);
        return row;
    }

    private TextView note(String s) { TextView tv = new TextView(this); tv.setText(s); tv.setTextSize(11.5f); tv.setTextColor(0xFF8a8fa0); tv.setBackgroundResource(R.drawable.vip_option_bg); tv.setPadding(dp(14), dp(14), dp(14), dp(14)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(8); tv.setLayoutParams(lp); return tv; }
    /**
     * Rounds to the nearest pixel: 14dp at density 2.0 gives 28.5, cast to 28.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale; 1999 cents gives
     * "19.99" and 5 gives "0.05".
     */
    private String money(long cents) { return String.format(Locale.US, "%.2f", cents / 100.0); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
