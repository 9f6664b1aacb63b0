/*
 * Lists the signed-in user's note files and runs each note action against the server through
 * Api.call on a new background thread, handing the JSON reply back to the UI thread with
 * runOnUiThread. load fills the NoteAdapter from the Db cache first and then from file_list. Each
 * successful create, update, rename or delete calls load again so the list shows the change. The
 * loading flag is shared between load and its callback. viewNote reads a body through
 * ContentCache, while editNote reads it straight from the server, and updateNote removes the
 * cached body so the next view fetches it again.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notes page. Lists note files via file_list with type = note, and offers
 * create, view, edit, share, rename, download and delete for each note.
 */
public class NotesActivity extends Activity {

    private TextView tvEmpty;
    private NoteAdapter adapter;
    /**
     * True from the start of load until its UI-thread callback runs; while it is set, further load
     * calls return at once, so a reload requested during a fetch is dropped rather than queued.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Without a login the page hands off to LoginActivity and finishes before any layout or
        // network work, so the rest of onCreate can assume a user.
        if (!App.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_notes);

        adapter = new NoteAdapter(this);
        ListView lv = findViewById(R.id.list);
        lv.setAdapter(adapter);
        // The emptyBox view stands in for the list while the adapter holds no rows, which includes
        // the time before apply first fills it.
        lv.setEmptyView(findViewById(R.id.emptyBox));
        tvEmpty = findViewById(R.id.tvEmpty);
        tvEmpty.setText("还没有笔记\n点右上角新建按钮，记下第一个灵感");

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnNew).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                newNote();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // noteMenu returns without showing anything when the item is null.
                noteMenu(adapter.item(pos));
            }
        });
        load();

        // Open the new-note dialog prefilled when a template was passed in.
        Intent intent = getIntent();
        // A missing intent or an empty template_title skips the dialog; template_body may be null,
        // in which case newNote leaves the body field as the layout defines it.
        String templateTitle = intent == null ? null : intent.getStringExtra("template_title");
        if (templateTitle != null && templateTitle.length() > 0) {
            String templateBody = intent.getStringExtra("template_body");
            newNote(templateTitle, templateBody);
        }
    }

    /**
     * The key is scoped per user, e.g. username u123 gives "u:u123|notes", so each account reads
     * its own cached list; with no stored username it becomes "u:|notes".
     */
    private String cacheKey() {
        return "u:" + App.prefs().getString("username", "") + "|notes";
    }

    // Load notes via file_list with type=note. The cached list is shown first
    // so the page can still open when the user is offline.
    private void load() {
        if (loading) return;
        loading = true;
        String cache = Db.get(cacheKey());
        // A cached entry that fails to parse is ignored and the page waits for the network reply.
        if (cache != null) {
            try { apply(new JSONObject(cache)); } catch (Exception ignored) {}
        }
        // hadCache picks the failure message: without a cache the server's msg is shown, with a
        // cache the user is told the list on screen is cached data.
        final boolean hadCache = cache != null;
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.call(
                    "file_list", "type", "note", "folder_id", "0", "q", "");
                // Only successful replies overwrite the cache, so a failed call keeps the last
                // good list for the next offline open.
                if (r.optBoolean("ok")) {
                    try { Db.put(cacheKey(), r.toString()); } catch (Exception ignored) {}
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // loading is cleared before the isFinishing check, so a closing activity
                        // still releases the guard.
                        loading = false;
                        if (isFinishing()) return;
                        // On success apply replaces any cached rows with the fresh list.
                        if (r.optBoolean("ok")) apply(r);
                        else if (!hadCache) toast(r.optString("msg", "加载失败"));
                        else toast("当前离线，显示的是缓存笔记");
                    }
                });
            }
        }).start();
    }

    private void apply(JSONObject j) {
        // A reply without data or files passes null on to adapter.replace.
        JSONObject data = j == null ? null : j.optJSONObject("data");
        JSONArray files = data == null ? null : data.optJSONArray("files");
        adapter.replace(files);
    }

    private void noteMenu(final JSONObject f) {
        if (f == null) return;
        // id and the pretty name are captured as finals so each menu action can still use them
        // when the dialog calls back.
        final int id = f.optInt("id");
        final String name = Formats.prettyName(f.optString("name", "笔记"));
        // Label order must match the index checks in onClick: 0 edit, 1 view, 2 share, 3 rename, 4
        // download, and any other index deletes.
        String[] labels = new String[]{"编辑内容", "查看内容", "生成分享链接", "重命名", "下载到手机", "删除"};
        new GlassDialog.Builder(this)
            .setTitle(name.replaceAll("\\.txt$", ""))
            .setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    if (w == 0) editNote(id, name);
                    else if (w == 1) viewNote(id, name);
                    else if (w == 2) shareNote(id, name);
                    else if (w == 3) rename(id, name);
                    else if (w == 4) download(id, name);
                    else confirmDelete(id, name);
                }
            })
            .setNegativeButton("关闭", null).show();
    }

    /**
     * Generate a share link for one note and show it with copy and open actions.
     * The short link is preferred; the full URL is used when no short link is returned.
     */
    public void shareNote(final int id, final String name) {
        toast("正在生成笔记链接…");
        new Thread(new Runnable() {
            public void run() {
                // The days value is fixed at 0 for every note link; the link itself comes from the
                // reply's data object.
                final JSONObject r = Api.call("share_create", "id", String.valueOf(id), "days", "0");
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        if (!r.optBoolean("ok")) { toast(r.optString("msg", "生成链接失败")); return; }
                        JSONObject d = r.optJSONObject("data");
                        // An empty or absent short field falls back to url; if both are empty, or
                        // data is missing, a failure toast is shown and no dialog opens.
                        String link = d == null ? "" : d.optString("short", "");
                        if (link.length() == 0 && d != null) link = d.optString("url", "");
                        if (link.length() == 0) { toast("生成链接失败"); return; }
                        // A final copy of the link is needed because the button listeners capture
                        // it.
                        final String finalLink = link;
                        TextView tv = new TextView(NotesActivity.this);
                        tv.setText(link); tv.setTextSize(13); tv.setTextColor(0xFF2F5BFF); tv.setTextIsSelectable(true); tv.setPadding(42, 18, 42, 10);
                        new GlassDialog.Builder(NotesActivity.this)
                            .setTitle("笔记链接 · " + name.replaceAll("\\.txt$", ""))
                            .setView(tv)
                            .setPositiveButton("复制链接", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d2, int w) {
                                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    cm.setPrimaryClip(ClipData.newPlainText("note_link", finalLink));
                                    toast("链接已复制");
                                }
                            })
                            .setNeutralButton("打开链接", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d2, int w) {
                                    // When no app can handle the link, startActivity throws, and
                                    // the exception becomes a toast instead of a crash.
                                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink))); }
                                    catch (Exception ignored) { toast("没有可用的浏览器"); }
                                }
                            })
                            .setNegativeButton("关闭", null).show();
                    }
                });
            }
        }).start();
    }

    /* 查看全文。 */
    private void viewNote(final int id, final String name) {
        toast("正在读取…");
        new Thread(new Runnable() {
            public void run() {
                // The cache key "note:" plus id is the same key updateNote removes after a save,
                // so an edited note is fetched again on the next view.
                byte[] body = ContentCache.get(
                    "note:" + id, Api.fileUrl("file_download", String.valueOf(id)));
                // txt stays null only when no bytes came back; a decoding exception leaves it as
                // an empty string, which later shows as a blank note.
                String txt = null;
                if (body != null) {
                    txt = "";
                    try { txt = new String(body, "UTF-8"); } catch (Exception ignored) {}
                }
                final String finalTxt = txt;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        // Null here means the read failed, so no dialog is shown.
                        if (finalTxt == null) { toast("读取失败"); return; }
                        TextView tv = new TextView(NotesActivity.this);
                        tv.setText(finalTxt.length() == 0 ? "（空白笔记）" : finalTxt);
                        tv.setTextSize(15); tv.setTextColor(0xFF14172A);
                        tv.setTextIsSelectable(true); tv.setLineSpacing(6, 1); tv.setPadding(48, 32, 48, 32);
                        ScrollView sv = new ScrollView(NotesActivity.this); sv.addView(tv);
                        new GlassDialog.Builder(NotesActivity.this)
                            .setTitle(name.replaceAll("\\.txt$", ""))
                            .setView(sv)
                            .setPositiveButton("继续编辑", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    // Continue editing goes through editNote, which reloads the
                                    // body from the server rather than reusing the text shown
                                    // here.
                                    editNote(id, name);
                                }
                            })
                            .setNegativeButton("关闭", null).show();
                    }
                });
            }
        }).start();
    }

    /* 编辑。- 读出正文，弹出输入框。 */
    private void editNote(final int id, final String name) {
        toast("正在读取笔记…");
        new Thread(new Runnable() {
            public void run() {
                // Fetch the body fresh from the server rather than from the content cache.
                byte[] b = Api.httpGet(
                    Api.fileUrl("file_download", String.valueOf(id)));
                // body is null only when the request returned no bytes; that case stops before the
                // dialog, so an edit does not start from a failed read.
                final String body;
                if (b != null) {
                    String t = "";
                    try { t = new String(b, "UTF-8"); } catch (Exception ignored) {}
                    body = t;
                } else body = null;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        if (body == null) { toast("读取失败，请检查网络"); return; }
                        openEditDialog(id, name, body);
                    }
                });
            }
        }).start();
    }

    /**
     * Show the note dialog prefilled with the current title and body. Saving
     * submits both to note_update, so the original note is overwritten.
     */
    private void openEditDialog(final int id, final String name, String body) {
        // Inflated with a null parent because the view is handed to the dialog, not attached here.
        View v = getLayoutInflater().inflate(R.layout.dialog_note, null);
        TextView dialogTitle = v.findViewById(R.id.tvNoteDialogTitle);
        TextView dialogSub = v.findViewById(R.id.tvNoteDialogSub);
        final EditText etTitle = v.findViewById(R.id.etNoteTitle);
        final EditText etBody = v.findViewById(R.id.etNoteBody);
        // The layout's own heading is hidden because the dialog title already says edit; both
        // lookups are null-checked so the layout may omit those views.
        if (dialogTitle != null) dialogTitle.setVisibility(View.GONE);
        if (dialogSub != null) dialogSub.setText("保存后会覆盖原笔记，标题也可以修改");
        // Only a trailing .txt is stripped, e.g. "plan.txt" shows as "plan" while "a.txt.bak"
        // stays whole.
        String shown = name.replaceAll("\\.txt$", "");
        etTitle.setText(shown);
        // The cursor is placed at the end of each field so typing continues the existing text.
        etTitle.setSelection(shown.length());
        etBody.setText(body);
        etBody.setSelection(etBody.getText().length());
        new GlassDialog.Builder(this)
            .setTitle("编辑笔记")
            .setView(v)
            .setPositiveButton("保存修改", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The title is trimmed and must be non-empty; the body is sent untrimmed.
                    String title = etTitle.getText().toString().trim();
                    if (title.length() == 0) { toast("标题不能为空"); return; }
                    updateNote(id, title, etBody.getText().toString());
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Update note title and body by sending both fields to note_update.
     */
    private void updateNote(final int id, final String title, final String body) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.call(
                    "note_update", "id", String.valueOf(id), "title", title, "content", body);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The server's msg is shown when present; otherwise the toast text follows
                        // ok.
                        toast(r.optString("msg", r.optBoolean("ok") ? "笔记已更新" : "保存失败"));
                        if (r.optBoolean("ok")) {
                            ContentCache.remove("note:" + id); // Clear body cache and reload.
                            load();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Entry point for the new-note button; the empty title is skipped and the body is set to empty
     * text.
     */
    private void newNote() {
        newNote("", "");
    }

    private void newNote(String templateTitle, String templateBody) {
        View v = getLayoutInflater().inflate(R.layout.dialog_note, null);
        final EditText etTitle = v.findViewById(R.id.etNoteTitle);
        final EditText etBody = v.findViewById(R.id.etNoteBody);
        TextView dialogTitle = v.findViewById(R.id.tvNoteDialogTitle);
        TextView dialogSub = v.findViewById(R.id.tvNoteDialogSub);
        if (dialogTitle != null) dialogTitle.setText("新建笔记");
        if (dialogSub != null) dialogSub.setText("保存后会出现在云盘「笔记」分类里");
        if (templateTitle != null && templateTitle.length() > 0) etTitle.setText(templateTitle);
        if (templateBody != null) etBody.setText(templateBody);
        // No setTitle here; the heading comes from tvNoteDialogTitle in the layout.
        new GlassDialog.Builder(this)
            .setView(v)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String t = etTitle.getText().toString().trim();
                    if (t.length() == 0) { toast("标题不能为空"); return; }
                    saveNote(t, etBody.getText().toString());
                }
            })
            .setNegativeButton("取消", null).show();
    }

    private void saveNote(final String title, final String content) {
        new Thread(new Runnable() {
            public void run() {
                // note_create gets the trimmed title and the raw body; the list reloads only when
                // the reply has ok set.
                final JSONObject r = Api.call("note_create", "title", title, "content", content);
                runOnUiThread(new Runnable() {
                    public void run() {
                        toast(r.optString("msg", r.optBoolean("ok") ? "已保存" : "保存失败"));
                        if (r.optBoolean("ok")) load();
                    }
                });
            }
        }).start();
    }

    /* 重命名（后缀始终保留 .txt） */
    private void rename(final int id, String oldFullName) {
        final EditText et = new EditText(this);
        // The .txt suffix is removed for editing and added back on save.
        final String oldTitle = oldFullName.replaceAll("\\.txt$", "");
        et.setText(oldTitle);
        et.setSelection(et.getText().length());
        new GlassDialog.Builder(this)
            .setTitle("重命名笔记").setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String t = et.getText().toString().trim();
                    // An empty title closes the dialog without sending any request.
                    if (t.length() == 0) return;
                    // The suffix check ignores case, so "Plan.TXT" is kept as typed while "plan"
                    // becomes "plan.txt".
                    if (!t.toLowerCase().endsWith(".txt")) t += ".txt";
                    apiVoid("file_rename", "id", String.valueOf(id), "name", t);
                }
            })
            .setNegativeButton("取消", null).show();
    }

    private void download(int id, String name) {
        // The name passed to the download keeps its .txt suffix, unlike the titles shown in the
        // dialogs.
        TransferDialog.show(this, TransferManager.get().download(
            this, Api.fileUrl("file_download", String.valueOf(id)), name, false));
    }

    private void confirmDelete(final int id, String name) {
        new GlassDialog.Builder(this)
            .setTitle("删除笔记")
            .setMessage("「" + name.replaceAll("\\.txt$", "") + "」会移到回收站，可在云盘里恢复。")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    apiVoid("file_delete", "id", String.valueOf(id));
                }
            })
            .setNegativeButton("取消", null).show();
    }

    /**
     * kv holds alternating key and value strings passed straight to Api.call, e.g. "file_delete"
     * with "id", "7"; on success the server's msg or a generic done text is toasted and the list
     * reloads.
     */
    private void apiVoid(final String action, final String... kv) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.call(action, kv);
                runOnUiThread(new Runnable() {
                    public void run() {
                        toast(r.optString("msg", r.optBoolean("ok") ? "完成" : "失败"));
                        if (r.optBoolean("ok")) load();
                    }
                });
            }
        }).start();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
