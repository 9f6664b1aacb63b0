/*
 * Shows a checkout screen for one order passed in through intent extras. The user can open the
 * external payment URL, and the screen polls the backend "pay_status" call until the order is paid
 * or closed. Polling runs on a main-looper Handler: onResume schedules it after 800 ms, each run
 * checks and then reschedules itself every 2.5 s, and onPause removes it. Each check makes the
 * network call on a new thread and applies the result on the UI thread. When the order is paid,
 * the screen stores the returned member data, sets RESULT_OK and finishes after 1.2 s.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 收银台：用户在第三方页面完成支付后回到这里，自动/手动轮询订单状态。
 * 支持任性付（即时到账）、彩虹易支付、码支付、官方直连、手动确认、测试支付。
 */
public class PayActivity extends Activity {
    private String orderNo;
    private String payUrl;
    private String title;
    private String plugin;
    private long amount;
    private boolean testMode;
    /**
     * Also set for a closed order, so it really means the order reached a final state; once true,
     * polling and every later check stop.
     */
    private boolean paid = false;
    /**
     * Only read and written on the UI thread, so a poll tick and a button press cannot start two
     * requests at once.
     */
    private boolean checking = false;

    private TextView state, money, orderTv, methodTv, desc;
    private Button openBtn, checkBtn;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable poll;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A logged-out user is sent to login and this screen closes before any extras are read.
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        orderNo = getIntent().getStringExtra("order_no");
        payUrl = getIntent().getStringExtra("pay_url");
        title = getIntent().getStringExtra("title");
        plugin = getIntent().getStringExtra("plugin");
        // Amount is in cents and defaults to 0, which displays as ¥0.00.
        amount = getIntent().getLongExtra("amount_cents", 0);
        testMode = getIntent().getBooleanExtra("test_mode", false);
        if (orderNo == null || orderNo.length() == 0) { toast("订单参数错误"); finish(); return; }

        setContentView(R.layout.activity_pay);

        state = findViewById(R.id.tvPayState);
        money = findViewById(R.id.tvPayMoney);
        orderTv = findViewById(R.id.tvPayOrderNo);
        methodTv = findViewById(R.id.tvPayMethod);
        desc = findViewById(R.id.tvPayDesc);
        TextView titleView = findViewById(R.id.tvPayTitle);
        TextView testTip = findViewById(R.id.tvTestTip);
        openBtn = findViewById(R.id.btnOpenPay);
        checkBtn = findViewById(R.id.btnCheck);

        titleView.setText(title == null || title.length() == 0 ? "订单支付" : title);
        money.setText("¥" + money(amount));
        orderTv.setText("订单号：" + orderNo);
        methodTv.setText("支付方式：" + methodName(plugin));
        if (testMode || "mock".equals(plugin)) {
            testTip.setVisibility(View.VISIBLE);
            desc.setText("当前是测试支付：在支付页点「模拟支付成功」后回到这里刷新，不会真实扣款。");
        } else if ("manual".equals(plugin)) {
            desc.setText("已创建手动确认订单。请联系管理员核对收款，管理员确认后余额/会员会自动到账。");
        } else {
            desc.setText("点击「打开支付页面」会跳到微信 / 支付宝完成付款；支付完成后回到这里点「我已完成支付」。");
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        openBtn.setOnClickListener(v -> openPayPage());
        checkBtn.setOnClickListener(v -> check(true));

        // 自动轮询：支付完成后台回跳返回时也能刷新
        poll = new Runnable() { @Override public void run() {
            if (paid || isFinishing()) return;
            check(false);
            handler.postDelayed(this, 2500);
        }};
        // Immediate first check; the repeating poll is started separately by onResume.
        check(false);
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing before posting keeps at most one poll chain pending when onResume runs
        // repeatedly, such as on each return from the payment page.
        if (!paid) { handler.removeCallbacks(poll); handler.postDelayed(poll, 800); }
    }
    @Override protected void onPause() {
        super.onPause(); handler.removeCallbacks(poll);
    }
    @Override protected void onDestroy() {
        // Drops both the poll and the delayed finish so neither runs after destruction.
        super.onDestroy(); handler.removeCallbacksAndMessages(null);
    }

    private void openPayPage() {
        if (payUrl == null || payUrl.length() == 0) { toast("支付地址缺失，请重新创建订单"); return; }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
        } catch (ActivityNotFoundException e) {
            toast("没有可打开网页的浏览器，请复制支付地址到浏览器");
        }
    }

    private void check(final boolean manual) {
        // Returns silently while a request is in flight, so a manual tap during an automatic check
        // does nothing and gives no feedback.
        if (paid || checking || isFinishing()) return; checking = true;
        if (manual) checkBtn.setText("正在查询…");
        new Thread(() -> {
            final JSONObject response = Api.call("pay_status", "order_no", orderNo);
            runOnUiThread(() -> {
                // Reset before the finishing check so the flag cannot stay stuck if the activity
                // is closing.
                checking = false;
                if (isFinishing()) return;
                checkBtn.setText("我已完成支付，刷新状态");
                // Failures only toast for manual checks; automatic polling stays quiet and retries
                // on the next tick.
                if (!response.optBoolean("ok")) { if (manual) toast(response.optString("msg", "查询订单失败")); return; }
                JSONObject data = response.optJSONObject("data"); if (data == null) return;
                // A missing status counts as pending and falls through to the "not yet paid"
                // branch.
                String status = data.optString("status", "pending");
                JSONObject user = data.optJSONObject("user");
                if ("paid".equals(status)) {
                    paid = true;
                    handler.removeCallbacks(poll);
                    if (user != null) App.saveMemberFromJson(user);
                    state.setText("已支付");
                    state.setTextColor(0xFF18794E);
                    openBtn.setEnabled(false); openBtn.setAlpha(.5f);
                    checkBtn.setEnabled(false); checkBtn.setAlpha(.5f);
                    toast("支付成功，余额 / 会员已到账");
                    setResult(RESULT_OK);
                    // The delay lets the success state and toast show before the screen closes.
                    handler.postDelayed(new Runnable(){ @Override public void run(){ finish(); } }, 1200);
                } else if ("closed".equals(status)) {
                    // Reusing paid stops polling; the check button stays enabled, but check() now
                    // returns immediately.
                    paid = true;
                    handler.removeCallbacks(poll);
                    state.setText("已关闭");
                    state.setTextColor(0xFFE5484D);
                    openBtn.setEnabled(false); openBtn.setAlpha(.5f);
                    if (manual) toast("订单已关闭，请重新下单");
                } else if (manual) toast("还没有收到支付结果，支付完成后请再刷新");
            });
        }).start();
    }

    private String methodName(String p) {
        if ("hboqy".equals(p)) return "任性付 · 即时到账";
        if ("epay".equals(p)) return "彩虹易支付";
        if ("codepay".equals(p)) return "码支付";
        if ("alipay".equals(p)) return "支付宝官方";
        if ("wechat".equals(p)) return "微信官方";
        if ("manual".equals(p)) return "手动确认";
        if ("mock".equals(p)) return "测试支付";
        // Unrecognised codes are shown as they are, and null shows a dash.
        return p == null ? "—" : p;
    }

    /**
     * Divides cents by 100 and prints two decimals with the US locale, so the separator is always
     * a dot; for example, 1999 gives "19.99".
     */
    private String money(long c) { return String.format(Locale.US, "%.2f", c / 100.0); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
