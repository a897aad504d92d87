/*
 * Serves SQLite requests from page scripts. executeAndPossiblyThrow picks an action by name and
 * reads its options from a JSON array, opens or reuses a database through getDatabase, and sends
 * one answer per call to the callback with the call id. Open handles are cached by name in
 * mDatabases, and getDatabaseFile places a file according to whatever project id is set at that
 * moment. A batch goes through executeBatch, which runs each statement with execute and bind and
 * collects one answer per statement.
 */
package webview.helper.plugin.utils.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import webview.helper.plugin.interfaces.JavascriptCallback;

/**
 * SQLite for the pages of a WebView, with the actions and argument shapes of the Cordova SQLite storage
 * plugin: each answer goes to the JavascriptCallback with the id of the call. A database is kept in the
 * default databases folder, or in files/files/[project id] once a project id is known.
 */
public class SQLitePlugin {

    private static final String TAG = "SQLitePlugin";

    private final Context mContext;
    private final JavascriptCallback mCallback;
    /**
     * Keys are the names the page passes: "name" for open, "path" for close and delete,
     * "dbargs.dbname" for batches. A cached handle can be closed elsewhere, which getDatabase
     * detects with isOpen.
     */
    private final Map<String, SQLiteDatabase> mDatabases = new HashMap<>();
    /**
     * While this is null, files go to the platform databases folder.
     */
    private String mCurrentProjectId = null;

    public SQLitePlugin(Context context, JavascriptCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }

    /**
     * Only later opens use the new id. A handle that is already cached and open is returned as is,
     * so it keeps the file it was opened on.
     */
    public void setCurrentProjectId(String projectId) {
        this.mCurrentProjectId = projectId;
    }

    /**
     * Passes a boolean result straight to the callback under the given id. No database state is
     * involved.
     */
    public void notifyBoolean(boolean value, String id) {
        mCallback.onSuccess(value, id);
    }

    /**
     * @return false for an unknown action
     */
    public boolean executeAndPossiblyThrow(String method, JSONArray args, String id) throws JSONException {
        // Every action reads element 0 first, so an empty argument array throws JSONException
        // before the switch runs, even for an unknown action.
        JSONObject options = args.getJSONObject(0);
        switch (method) {
            case "echoValue":
                // quote produces a JSON string literal, so the value hi is answered as "hi", with
                // the quotes and any escapes.
                mCallback.onSuccess(JSONObject.quote(options.getString("value")), id);
                break;
            case "open":
                // Open only creates or reuses the handle. The answer 0 stands for success.
                getDatabase(options.getString("name"));
                mCallback.onSuccess(0, id);
                break;
            case "close":
                // Close looks the database up by "path". If no open database is cached under that
                // key, nothing is closed and 0 is still answered.
                closeDatabase(options.getString("path"));
                mCallback.onSuccess(0, id);
                break;
            case "delete":
                String name = options.getString("path");
                closeDatabase(name);
                // deleteDatabase also removes the journal, shm and wal files. Its boolean result,
                // true if anything was deleted, becomes the answer.
                mCallback.onSuccess(SQLiteDatabase.deleteDatabase(getDatabaseFile(name)), id);
                break;
            case "closeAndCleanUp":
                // Every cached handle is closed and the map cleared, so the next request for any
                // name opens its file again.
                for (SQLiteDatabase database : mDatabases.values()) {
                    database.close();
                }
                mDatabases.clear();
                mCallback.onSuccess(0, id);
                break;
            case "executeSqlBatch":
            case "backgroundExecuteSqlBatch":
            case "executeSql":
                // All three action names take this path and run the batch on the calling thread.
                SQLiteDatabase database = getDatabase(options.getJSONObject("dbargs").getString("dbname"));
                // The answer is the JSON text of the answer array, with one entry per statement in
                // the order given.
                mCallback.onSuccess(executeBatch(database, options.getJSONArray("executes")).toString(), id);
                break;
            default:
                // No callback is made here. The false return is the only sign that the action was
                // unknown.
                Log.e(TAG, "[executeAndPossiblyThrow] Unknown action: " + method);
                return false;
        }
        return true;
    }

    /**
     * For example, with project id p1 and name a.db the file is [filesDir]/files/p1/a.db. Without
     * a project id, the platform's databases path for a.db is used.
     */
    private File getDatabaseFile(String name) {
        if (mCurrentProjectId != null) {
            return new File(mContext.getFilesDir(), "files/" + mCurrentProjectId + "/" + name);
        }
        return mContext.getDatabasePath(name);
    }

    private SQLiteDatabase getDatabase(String name) {
        SQLiteDatabase database = mDatabases.get(name);
        if (database == null || !database.isOpen()) {
            File file = getDatabaseFile(name);
            // The project folder may not exist yet. mkdirs returns false when it already does, and
            // that result is ignored.
            file.getParentFile().mkdirs();
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
            // This replaces a closed handle left under the same name.
            mDatabases.put(name, database);
        }
        return database;
    }

    private void closeDatabase(String name) {
        // The entry is removed before closing, so a name closed here is never left in the map.
        SQLiteDatabase database = mDatabases.remove(name);
        if (database != null) {
            database.close();
        }
    }

    /**
     * Runs each {sql, params} and answers, in order, {type: "success", result} or {type: "error", result}.
     */
    private JSONArray executeBatch(SQLiteDatabase database, JSONArray executes) throws JSONException {
        JSONArray answers = new JSONArray();
        for (int i = 0; i < executes.length(); i++) {
            JSONObject query = executes.getJSONObject(i);
            // If params is missing or is not an array, the statement runs with no bindings.
            JSONArray params = query.optJSONArray("params");
            // Only RuntimeException is caught, so SQL and binding errors become an error entry and
            // the loop goes on. A missing "sql" key throws JSONException, which aborts the whole
            // batch. There is no transaction, so statements that ran before a failing one stay
            // applied.
            try {
                answers.put(new JSONObject().put("type", "success")
                        .put("result", execute(database, query.getString("sql"), params == null ? new JSONArray() : params)));
            } catch (RuntimeException e) {
                // The error code is always 0. String.valueOf turns a null message into the text
                // "null".
                answers.put(new JSONObject().put("type", "error")
                        .put("result", new JSONObject().put("code", 0).put("message", String.valueOf(e.getMessage()))));
            }
        }
        return answers;
    }

    private JSONObject execute(SQLiteDatabase database, String sql, JSONArray params) throws JSONException {
        // The command is the first word in lower case: "  INSERT INTO t …" gives "insert". A
        // statement that starts with WITH, a comment or a parenthesis takes the query path below.
        String command = sql.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        JSONObject result = new JSONObject();
        if (command.equals("insert") || command.equals("update") || command.equals("delete") || command.equals("replace")) {
            try (SQLiteStatement statement = database.compileStatement(sql)) {
                bind(statement, params);
                if (command.equals("insert") || command.equals("replace")) {
                    // For insert and replace, rowsAffected is always reported as 1, and insertId
                    // is the value executeInsert returns.
                    result.put("insertId", statement.executeInsert()).put("rowsAffected", 1);
                } else {
                    result.put("rowsAffected", statement.executeUpdateDelete());
                }
            }
            // Writes still carry an empty rows array, so every answer has the same shape.
            return result.put("rows", new JSONArray());
        }
        JSONArray rows = new JSONArray();
        // The factory binds the typed parameters onto the query before the cursor is built. The
        // rawQuery selection arguments take strings only, so this is what keeps integer and real
        // parameters typed; the selection arguments are passed as null.
        try (Cursor cursor = database.rawQueryWithFactory((db, driver, table, query) -> {
            bind(query, params);
            return new SQLiteCursor(driver, table, query);
        }, sql, null, null)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    // Integers become long, floats become double and null becomes JSON null; text
                    // and blobs go through getString. If two columns share a name, the later value
                    // overwrites the earlier one in the row object.
                    switch (cursor.getType(column)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(cursor.getColumnName(column), JSONObject.NULL);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(column), cursor.getLong(column));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(column), cursor.getDouble(column));
                            break;
                        default:
                            row.put(cursor.getColumnName(column), cursor.getString(column));
                    }
                }
                rows.put(row);
            }
        }
        // Reads report rowsAffected 0 and no insertId.
        return result.put("rows", rows).put("rowsAffected", 0);
    }

    /** Binds integers as integers, other numbers as reals, null as null and the rest as strings. */
    private static void bind(SQLiteProgram program, JSONArray params) {
        // SQLite parameters are numbered from 1, so element 0 binds ?1. Booleans fall through to
        // bindString as "true" or "false", and placeholders beyond the array stay unbound.
        for (int i = 0; i < params.length(); i++) {
            Object param = params.opt(i);
            if (param == null || param == JSONObject.NULL) {
                program.bindNull(i + 1);
            } else if (param instanceof Integer || param instanceof Long) {
                program.bindLong(i + 1, ((Number) param).longValue());
            } else if (param instanceof Number) {
                program.bindDouble(i + 1, ((Number) param).doubleValue());
            } else {
                program.bindString(i + 1, param.toString());
            }
        }
    }
}
