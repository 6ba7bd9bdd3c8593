/*
 * Lists saved calculation records from the 'history' table, either the locked rows or the others,
 * depending on the launching intent's action. The user can take, copy, share, comment on or delete
 * a record. Results go back through a map passed in the intent extras under 'hash': taking a
 * record writes 'data' and 'res' (and possibly 'edit') into it and then finishes. refresh builds
 * the cursor and adapter on the first call and only requeries afterwards. It also bumps a
 * 'refresh' counter in that map, which onResume compares with the activity's own count. A tap on a
 * row runs performClickAction, which follows the ExpressionHistory.historyClick setting.
 */
package my.android.calc;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import calc.app.CalcContext;
import calc.app.HistoryDbHelper;
import util.ExpressionHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HistoryActivity extends ListActivity {
    static LightingColorFilter colorFilter;
    /**
     * One slot per mode: index 0 holds the live unlocked-list instance and index 1 the locked one.
     * onCreate fills the slot, and onDestroy clears it only if it still points at the destroyed
     * activity.
     */
    public static HistoryActivity[] instances = new HistoryActivity[2];
    private SimpleCursorAdapter adapter;
    private Cursor cursor;
    /**
     * List position of the last context-menu target. It is kept so that an item arriving without
     * menu info still acts on that row.
     */
    private int contextPosition;
    ListView listView;
    /**
     * Map from the intent extras under 'hash'. It must hold an Integer under 'refresh', and it
     * receives 'data', 'res' or 'edit' before finish().
     */
    private HashMap params;
    /**
     * One-based choice in the click-action dialog; the preselected list index is this value minus
     * one.
     */
    int clickActionChoice = 0;
    /**
     * Row and view of the last list tap, set by onListItemClick before performClickAction reads
     * them.
     */
    private Cursor selectedCursor = null;
    private View selectedView = null;
    /**
     * True when the intent action is 'locked'. It selects which rows are queried and which
     * instances slot is used.
     */
    boolean locked = false;
    /**
     * Counter value this activity last wrote into params. onResume refreshes only when the map
     * holds a larger value.
     */
    private int refreshCount = 0;
    /**
     * True only when preferences exist and 'realtime_result_panel' is '2', which is also the
     * default when the key is unset.
     */
    boolean realtimeResult = false;

    /**
     * If the history is empty, closes the given activity, shows a toast and returns true.
     * Otherwise it does nothing and returns false.
     */
    static boolean finishIfEmpty(HistoryActivity historyActivity) {
        if (!ExpressionHistory.isHistoryEmpty()) {
            return false;
        }
        historyActivity.finish();
        CalcContext.showToast(R.string.historyisempty);
        return true;
    }

    /**
     * Bumps the 'refresh' counter in params and records the new value, for example 3 becomes 4 and
     * refreshCount is 4. As a result, onResume does not refresh again for this same call. An
     * existing cursor is only requeried and the title updated; otherwise a new query and adapter
     * are built.
     */
    final void refresh() {
        this.refreshCount = ((Integer) this.params.get("refresh")).intValue() + 1;
        this.params.put("refresh", Integer.valueOf(this.refreshCount));
        if (this.cursor != null) {
            this.cursor.requery();
            updateTitle();
            return;
        }
        // Locked rows store the text 'true' in the locked column; the other list takes rows with
        // any other non-null value. Both queries add updated_local, the updated time converted to
        // local time by SQLite. Both order newest first, with ties broken by descending _id.
        if (this.locked) {
            this.cursor = CalcContext.getDatabase().query("history", new String[]
                    {"*", "datetime(updated, 'localtime') updated_local"}, "locked='true'", null, null, null, "updated DESC,_id DESC");
        } else {
            this.cursor = CalcContext.getDatabase().query("history", new String[]
                    {"*", "datetime(updated, 'localtime') updated_local"}, "locked<>'true'", null, null, null, "updated DESC,_id DESC");
        }
        // A null query result leaves the adapter, list and title untouched.
        if (this.cursor == null) {
            return;
        }
        // The five columns map in order onto the five views of each history_item row, and binding
        // goes through HistoryViewBinder.
        this.adapter = new SimpleCursorAdapter(this, R.layout.history_item, this.cursor, new String[]{"result", "expression", "updated_local", "locked", "comment"}, new int[]{R.id.result, R.id.expression, R.id.updated, R.id.locked, R.id.comment});
        updateTitle();
        this.adapter.setViewBinder(new HistoryViewBinder(this, this));
        setListAdapter(this.adapter);
    }

    /**
     * Dispatches on the item id. Id 1 returns the row's result and id 2 its expression through
     * params, then finishes. Id 3 opens the comment dialog and id 4 deletes the row. Id 5 ends by
     * taking the expression. Ids 11 to 16 copy to the clipboard and ids 21 to 24 share; any other
     * id returns false.
     */
    @Override // android.app.Activity, android.view.Window.Callback
    public final boolean onContextItemSelected(MenuItem item) {
        // When the item has no menu info, the position saved by an earlier call is used.
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo != null) {
            this.contextPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        }
        int position = this.contextPosition;
        Object itemAtPosition = this.listView.getItemAtPosition(position);
        int itemId = item.getItemId();
        if (itemId != 1) {
            if (itemId != 2) {
                if (itemId == 3) {
                    // A locked value of length 4, which 'true' is, marks the record as locked.
                    String lockedValue = HistoryDbHelper.getString(itemAtPosition, "locked");
                    boolean isLocked = lockedValue.length() == 4;
                    final Cursor record = (Cursor) itemAtPosition;
                    // The record id is read from the row's first column.
                    final int recordId = record.getInt(0);
                    final EditText editText = new EditText(this);
                    editText.setGravity(Gravity.TOP);
                    editText.setMinLines(2);
                    editText.setMaxLines(5);
                    editText.setPadding(25, 25, 25, 25);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    editText.setHint("...");
                    editText.setText(HistoryDbHelper.getString(record, "comment"));
                    editText.requestFocus();
                    // OK passes the edit field, whether the record is not yet locked, and its id
                    // to CommentSaveListener. The message summarizes the row by its expression and
                    // result, without its comment.
                    AlertDialog dialog = new AlertDialog.Builder(this).setView(editText).setTitle(R.string.comment).setMessage(describeRecord(record, false)).setPositiveButton("OK", new CommentSaveListener(this, editText, !isLocked, recordId)).setNeutralButton(R.string.menuitem_clear, null).setNegativeButton(R.string.cancel, null).show();

                    // The neutral button's click is replaced after show() so Clear empties the
                    // field without closing the dialog.
                    View button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (button != null) {
                        button.setOnClickListener(new ClearTextListener(editText));
                    }
                    int length = editText.getText().length();
                    Window window = dialog.getWindow();
                    // With no existing comment the keyboard is always shown at once; with text it
                    // is only shown when appropriate.
                    if (length == 0) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } else {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                    return true;
                } else {
                    if (itemId != 4) {
                        String content = "";
                        if (itemId != 5) {
                            switch (itemId) {
                                case 11:
                                    // Copies the row as 'expression = result', for example '2+3 =
                                    // 5', without stripPrefix.
                                    content = HistoryDbHelper.getString(itemAtPosition, "expression") + " = " + HistoryDbHelper.getString(itemAtPosition, "result");
                                    CalcContext.getClipboard().setText(content);
                                    CalcContext.showToast(R.string.notification_copied);
                                    return true;
                                case 12:
                                    String comment = HistoryDbHelper.getString(itemAtPosition, "comment");
                                    // The comment line is prepended only when present; otherwise
                                    // content stays empty.
                                    if (comment != null) {
                                        content = comment + "\n";
                                    }
                                    CalcContext.getClipboard().setText(content + HistoryDbHelper.getString(itemAtPosition, "expression") + " = " + HistoryDbHelper.getString(itemAtPosition, "result"));
                                    CalcContext.showToast(R.string.notification_copied);
                                    return true;
                                case 13:
                                    // Copying only the expression or only the result drops any
                                    // label up to the last colon through stripPrefix.
                                    CalcContext.getClipboard().setText(stripPrefix(HistoryDbHelper.getString(itemAtPosition, "expression")));
                                    CalcContext.showToast(R.string.notification_copied);
                                    return true;
                                case 14:
                                    CalcContext.getClipboard().setText(stripPrefix(HistoryDbHelper.getString(itemAtPosition, "result")));
                                    CalcContext.showToast(R.string.notification_copied);
                                    return true;
                                case 15:
                                    CalcContext.getClipboard().setText(HistoryDbHelper.getString(itemAtPosition, "comment"));
                                    CalcContext.showToast(R.string.notification_copied);
                                    return true;
                                case 16:
                                    // The update time is copied in full date form. If formatDate
                                    // cannot parse the value, an empty string is copied.
                                    String time = formatDate(HistoryDbHelper.getString(itemAtPosition, "updated_local"), false);
                                    CalcContext.getClipboard().setText(time);
                                    CalcContext.showToast(R.string.notification_copied);
                                    return true;
                                default:
                                    switch (itemId) {
                                        case 21:
                                            String text = HistoryDbHelper.getString(itemAtPosition, "expression") + " = " + HistoryDbHelper.getString(itemAtPosition, "result");
                                            // Every shared text ends with a newline, and unlike
                                            // the copy items, sharing never applies stripPrefix.
                                            CalcContext.share(text + "\n");
                                            return true;
                                        case 22:
                                            String commentText = HistoryDbHelper.getString(itemAtPosition, "comment");
                                            if (commentText != null) {
                                                content = commentText + "\n";
                                            }
                                            String fullText = content + HistoryDbHelper.getString(itemAtPosition, "expression") + " = " + HistoryDbHelper.getString(itemAtPosition, "result");
                                            CalcContext.share(fullText + "\n");
                                            return true;
                                        case 23:
                                            CalcContext.share(HistoryDbHelper.getString(itemAtPosition, "result") + "\n");
                                            return true;
                                        case 24:
                                            // Shares the comment and the result on separate lines.
                                            // This item is only added for rows that have a
                                            // comment.
                                            CalcContext.share(HistoryDbHelper.getString(itemAtPosition, "comment") + "\n" + HistoryDbHelper.getString(itemAtPosition, "result") + "\n");
                                            return true;
                                        default:
                                            return false;
                                    }
                            }
                        } else if (this.locked) {
                            this.params.put("edit", Integer.valueOf(((Cursor) this.listView.getItemAtPosition(position)).getInt(0)));
                        }
                    } else {
                        // Unlocked rows are deleted at once and the list is requeried. If that
                        // emptied the history, the activity closes with a toast.
                        if (HistoryDbHelper.getString(itemAtPosition, "locked").length() != 4) {
                            int recordId = ((Cursor) this.listView.getItemAtPosition(position)).getInt(0);
                            ExpressionHistory.deleteHistory(recordId);
                            refresh();
                            CalcContext.showToast(R.string.record_deleted);
                            if (ExpressionHistory.isHistoryEmpty()) {
                                finish();
                                CalcContext.showToast(R.string.historyisempty);
                            }
                        } else {
                            // Locked rows need a confirmation first; DeleteRecordListener receives
                            // the list position.
                            Cursor record = (Cursor) this.listView.getItemAtPosition(position);
                            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(describeRecord(record, true)).setMessage(R.string.want_to_delete_record).setPositiveButton(R.string.yes, new DeleteRecordListener(this, position)).setNegativeButton(R.string.no, null).show();
                        }
                        return true;
                    }
                }
            }
            // Reached by items 2 and 5: the expression, after stripPrefix, goes back with res set
            // to 'expr'.
            this.params.put("data", stripPrefix(HistoryDbHelper.getString(this.listView.getItemAtPosition(position), "expression")));
            this.params.put("res", "expr");
            finish();
            return true;
        }
        // Item 1: the result, after stripPrefix, goes back with res set to 'res'.
        this.params.put("data", stripPrefix(HistoryDbHelper.getString(this.listView.getItemAtPosition(position), "result")));
        this.params.put("res", "res");
        finish();
        return true;
    }

    /**
     * Items 1 and 2 run a fresh query over the current list's rows and either copy or share the
     * resulting text. Item 3 asks for confirmation before deleting all records, through
     * HistoryDialogListener with code 2.
     */
    @Override // android.app.ListActivity, android.app.Activity, android.view.Window.Callback
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 1 || itemId == 2) {
            Cursor tempHistory = null;
            try {
                if (this.locked) {
                    tempHistory = CalcContext.getDatabase().query("history", new String[]
                            {"*", "datetime(updated, 'localtime') updated_local"}, "locked='true'", null, null, null, "updated DESC,_id DESC");
                } else {
                    tempHistory = CalcContext.getDatabase().query("history", new String[]
                            {"*", "datetime(updated, 'localtime') updated_local"}, "locked<>'true'", null, null, null, "updated DESC,_id DESC");
                }
                // With no rows nothing is copied or shared, and the finally block still closes the
                // cursor.
                if (!tempHistory.moveToFirst()) {
                    return true;
                }
                StringBuilder sb = new StringBuilder();

                // Each row adds a newline, then the comment line if one is set, then 'expression =
                // result' and another newline. For example, comment 'tip' with '10*0.15' and '1.5'
                // gives a blank line, 'tip', then '10*0.15 = 1.5'.
                do {
                    sb.append('\n');
                    if (!tempHistory.isNull(tempHistory.getColumnIndex("comment"))) {

                        sb.append(HistoryDbHelper.getString(tempHistory, "comment"));
                        sb.append('\n');
                    }
                    sb.append(HistoryDbHelper.getString(tempHistory, "expression"));
                    sb.append(" = ");
                    sb.append(HistoryDbHelper.getString(tempHistory, "result"));
                    sb.append('\n');
                }
                while (tempHistory.moveToNext());
                if (item.getItemId() == 1) {
                    CalcContext.getClipboard().setText(sb);
                    CalcContext.showToast(R.string.notification_copied);
                } else {
                    CalcContext.share(sb.toString());
                }
                return true;
            } finally {
                if (tempHistory != null) {
                    tempHistory.close();
                }
            }
        }
        if (itemId == 3) {

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.menuitem_delete_all).setMessage(R.string.want_to_delete_all).setPositiveButton(R.string.yes, new HistoryDialogListener(2, this)).setNegativeButton(R.string.no, null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts on the last tapped row according to ExpressionHistory.historyClick. A value of 0 asks
     * the user to pick an action, 1 opens the row's context menu, 2 takes the expression and 3 the
     * result; any other value does nothing. It returns early if no row or view has been recorded.
     */
    final void performClickAction() {
        View view = this.selectedView;
        if (view == null) {
            return;
        }
        Cursor record = this.selectedCursor;
        if (record == null) {
            return;
        }
        int clickAction = ExpressionHistory.historyClick;
        if (clickAction != 0) {
            if (clickAction == 1) {
                try {
                    view.showContextMenu();
                    return;
                } catch (Exception e) {
                    CalcContext.showError(R.string.unexpected_problem);
                }
            } else {
                if (clickAction != 2) {
                    if (clickAction != 3) {
                        return;
                    }

                    this.params.put("data", stripPrefix(record.getString(record.getColumnIndex("result"))));
                    this.params.put("res", "res");
                } else {
                    this.params.put("data", stripPrefix(record.getString(record.getColumnIndex("expression"))));
                    this.params.put("res", "expr");
                }
            }
            finish();
            return;
        }

        // On the first use, choice 1 is preselected (list index 0). HistoryDialogListener with
        // code 0 handles the picks and with code 1 the Save button.
        this.clickActionChoice = 1;
        new AlertDialog.Builder(this).setTitle(R.string.title_history_click_action).setPositiveButton(R.string.save, new HistoryDialogListener(1, this)).setSingleChoiceItems(R.array.entries_history_click_action, this.clickActionChoice - 1, new HistoryDialogListener(0, this)).show();
    }

    /**
     * Parses SQLite's 'yyyy-MM-dd HH:mm:ss' text and reformats it with SimpleDateFormat's default
     * pattern for the locale. When translateCurrentDay is set and the date is today, everything up
     * to the first space is replaced by the localized 'today' string. Input that cannot be parsed
     * yields an empty string.
     */
    static String formatDate(String datestr, boolean translateCurrentDay) {
        String result = "";
        try {
            SimpleDateFormat sqliteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sqliteFormat.parse(datestr);
            result = new SimpleDateFormat().format(date);
            if (translateCurrentDay && DateUtils.isToday(date.getTime()) && result.indexOf(' ') > 0) {
                result = result.substring(result.indexOf(' ') + 1);
                result = CalcContext.getString(R.string.today) + " " + result;
            }
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * With full set and a comment present, the comment is used. Otherwise the expression is used,
     * followed by '=result' when the result is non-null and non-empty, with all spaces removed. An
     * expression of 21 to 49 characters gets a line break before the '='. Text over 100 characters
     * is cut to 95 plus '...', so 120 characters become 98.
     */
    private static String describeRecord(Cursor cursor, boolean full) {
        String result;
        if (full && !cursor.isNull(cursor.getColumnIndex("comment"))) {
            result = HistoryDbHelper.getString(cursor, "comment");
        } else {
            result = HistoryDbHelper.getString(cursor, "expression");
            if (!cursor.isNull(cursor.getColumnIndex("result")) && HistoryDbHelper.getString(cursor, "result").length() > 0) {
                if (result.length() > 20 && result.length() < 50) {
                    result = result + "\n";
                }
                result = result + "=" + HistoryDbHelper.getString(cursor, "result");
            }
            result = result.replace(" ", "");
        }
        return result.length() > 100 ? result.substring(0, 95) + "..." : result;
    }

    /**
     * Returns the text after the last colon, so 'x:y:42' gives '42'. A string without a colon, or
     * one starting with 'time:', is returned unchanged. The argument must not be null.
     */
    public static String stripPrefix(String s) {
        if (!s.contains(":") || s.startsWith("time:") || s.indexOf(':') + 1 > s.length()) {
            return s;
        }
        return s.substring(s.lastIndexOf(':') + 1);
    }

    /**
     * The title is the history label followed by the adapter's row count, for example 'label (7)'.
     * It requires the adapter to exist.
     */
    private void updateTitle() {
        setTitle(String.format("%s (%d)", CalcContext.getString(R.string.menuitem_history), Integer.valueOf(this.adapter.getCount())));
    }

    @Override // android.app.Activity, android.view.Window.Callback
    public final void onBackPressed() {
        finish();
    }

    /**
     * Requires the intent to have an action and a 'hash' extra. Registers this instance in its
     * slot, reads the realtime-result setting, then builds the list through refresh.
     */
    @Override // android.app.Activity
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history);
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
        // The action 'locked' selects the locked list; any other non-null action shows the
        // unlocked rows.
        this.locked = getIntent().getAction().equals("locked");
        int id = this.locked ? 1 : 0;
        instances[id] = this;
        SharedPreferences preferences = CalcContext.preferences;
        this.realtimeResult = preferences != null && "2".equals(preferences.getString("realtime_result_panel", "2"));
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        this.listView = getListView();
        // The activity itself builds the context menus for list rows, in onCreateContextMenu.
        this.listView.setOnCreateContextMenuListener(this);
        this.params = (HashMap) getIntent().getExtras().get("hash");
        refresh();
    }

    /**
     * Builds the row's context menu, titled by describeRecord. The take items complement the tap
     * setting: historyClick 2 (a tap takes the expression) adds only 'take result', 3 adds only
     * 'take expression', and any other value adds both. The copy and send submenus add comment
     * items only for rows that have a comment. The label of item 3 depends on the lock, item 5
     * appears only for locked rows, and delete is always added.
     */
    @Override // android.app.Activity, android.view.View.OnCreateContextMenuListener
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Cursor record = (Cursor) this.listView.getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.setHeaderTitle(describeRecord(record, true));
        int clickAction = ExpressionHistory.historyClick;
        if (clickAction != 0 && clickAction != 1) {
            if (clickAction == 2) {
                menu.add(0, 1, 0, R.string.menuitem_take_result);
            } else if (clickAction == 3) {
                menu.add(0, 2, 0, R.string.menuitem_take_expression);
            }
        } else {
            menu.add(0, 2, 0, R.string.menuitem_take_expression);
            menu.add(0, 1, 0, R.string.menuitem_take_result);
        }
        boolean isLocked = HistoryDbHelper.getString(record, "locked").length() == 4;
        boolean hasComment = !record.isNull(record.getColumnIndex("comment"));
        Menu copyMenu = menu.addSubMenu(0, 0, 0, R.string.menuitem_copy);
        copyMenu.add(0, 11, 0, R.string.menuitem_fully);
        if (hasComment) {
            copyMenu.add(0, 12, 0, R.string.menuitem_fully_comment);
        }
        copyMenu.add(0, 13, 0, R.string.menuitem_expr);
        copyMenu.add(0, 14, 0, R.string.menuitem_result);
        if (hasComment) {
            copyMenu.add(0, 15, 0, R.string.menuitem_comment);
        }
        copyMenu.add(0, 16, 0, R.string.menuitem_time);
        Menu sendMenu = menu.addSubMenu(0, 0, 0, R.string.menuitem_send);
        sendMenu.add(0, 21, 0, R.string.menuitem_fully);
        if (hasComment) {
            sendMenu.add(0, 22, 0, R.string.menuitem_fully_comment);
        }
        sendMenu.add(0, 23, 0, R.string.menuitem_result);
        if (hasComment) {
            sendMenu.add(0, 24, 0, R.string.menuitem_result_comment);
        }
        menu.add(0, 3, 0, isLocked ? R.string.menuitem_change_comment : R.string.menuitem_lock_n_comment);
        if (isLocked) {
            menu.add(0, 5, 0, R.string.menuitem_change_expression);
        }
        menu.add(0, 4, 0, R.string.menuitem_delete);
    }

    /**
     * All three items share group 0, so onPrepareOptionsMenu can enable or disable them together.
     */
    @Override // android.app.Activity, android.view.Window.Callback
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.menuitem_copy_list).setShortcut('2', 'y').setIcon(android.R.drawable.ic_menu_set_as);
        menu.add(0, 2, 0, R.string.menuitem_send_list).setShortcut('3', 's').setIcon(android.R.drawable.ic_menu_send);
        menu.add(0, 3, 0, R.string.menuitem_delete_all).setShortcut('5', 'c').setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    /**
     * Closes the list cursor and clears the instances slot only if it still refers to this
     * activity. A newer instance in the same mode therefore stays registered.
     */
    @Override // android.app.Activity
    public final void onDestroy() {
        if (this.cursor != null) {
            this.cursor.close();
        }
        if (instances[this.locked ? 1 : 0] == this) {
            instances[this.locked ? 1 : 0] = null;
        }
        super.onDestroy();
    }

    /**
     * Remembers the tapped row and view, then runs the configured click action.
     */
    @Override // android.app.ListActivity
    protected final void onListItemClick(ListView l, View v, int position, long id) {
        this.selectedView = v;
        this.selectedCursor = (Cursor) l.getItemAtPosition(position);
        performClickAction();
    }

    /**
     * Disables every options item while the list has no rows.
     */
    @Override // android.app.Activity, android.view.Window.Callback
    public final boolean onPrepareOptionsMenu(Menu menu) {
        menu.setGroupEnabled(0, this.adapter.getCount() > 0);
        return true;
    }

    /**
     * Refreshes only if the 'refresh' counter was bumped after this activity's own last refresh.
     */
    @Override // android.app.Activity
    protected final void onResume() {
        super.onResume();
        if (((Integer) this.params.get("refresh")).intValue() > this.refreshCount) {
            refresh();
        }
    }

    @Override // android.app.Activity
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
