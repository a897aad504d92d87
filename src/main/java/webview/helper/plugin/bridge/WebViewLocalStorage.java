/*
 * A key/value store for pages in a WebView, with the same operations as browser localStorage, kept
 * in a SQLite table through one shared open helper. Its public methods carry @JavascriptInterface,
 * so script can call them once the object is added to a WebView. Keys and values are encrypted
 * with AESHelper under the token before they are written, and values are decrypted when read. Each
 * operation opens the database, works on it and closes it again, then reports the outcome to the
 * optional callback. setItem calls getItem first, so one set reports a retrieval before it reports
 * an insert or an update.
 */
package webview.helper.plugin.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;

import webview.helper.plugin.event.LocalStorageEvent;
import webview.helper.plugin.utils.AESHelper;

public class WebViewLocalStorage {

    /**
     * Static, so every instance of this class shares one helper; getInstance keeps the first
     * helper it creates, so the database name given to the first constructor is the one used from
     * then on.
     */
    private static LocalStorageDatabase mLocalStorageDatabase = null;

    /**
     * Opened at the start of each operation and closed at its end; it is not held open between
     * calls.
     */
    private SQLiteDatabase mDatabase = null;
    private final WebViewLocalStorageCallback mWebViewLocalStorageCallback;
    private final String mToken;
    /**
     * Constructor.
     * @param callback WebViewLocalStorageCallback
     * @param token token use to encrypt localStorage key and value
     * @param databaseName localStorage database name
     * @param webViewUuid WebView UUID
     * @param appContext Application context
     */
    public WebViewLocalStorage(final WebViewLocalStorageCallback callback, String token, String databaseName, String webViewUuid, Context appContext) {

        Log.e("[WebViewLocalStorage]", "[WebViewLocalStorage] Using custom local storage management for WebView with uuid: " + webViewUuid);
        this.mWebViewLocalStorageCallback = callback;
        this.mToken = token;
        // A later instance built with a different databaseName gets the same helper and so still
        // writes to the first database.
        mLocalStorageDatabase = LocalStorageDatabase.getInstance(appContext, databaseName);

    }

    /**
     * Add/update a value to the local storage.
     * @param key local storage key
     * @param value local storage value
     */
    @JavascriptInterface
    public void setItem(final String key, final String value) throws Exception {
        // A null key or value reports an error and returns before the database is opened, so
        // nothing is written.
        if(key == null || value == null) {
           if(this.mWebViewLocalStorageCallback != null) {
               this.mWebViewLocalStorageCallback.onLocalStorageError(new LocalStorageEvent(false, "Key or value provided is invalid"));
           }
           return;
        }

        boolean isUpdate = false;
        // Looks up the current value to choose between update and insert; getItem closes its own
        // database handle, which is why the writable handle is taken only after this call.
        String localStorageValue = getItem(key);
        mDatabase = mLocalStorageDatabase.getWritableDatabase();
        ContentValues initialValues = new ContentValues();

        // The encrypted key is the primary key, so getItem and removeItem find this row only when
        // AESHelper.encrypt gives the same text for the same key and token.
        String encryptedKey = AESHelper.encrypt(key, mToken);
        String encryptedValue = AESHelper.encrypt(value, mToken);

        initialValues.put(LocalStorageDatabase.ID_COLUMN, encryptedKey);
        initialValues.put(LocalStorageDatabase.VALUE_COLUMN, encryptedValue);

        if(localStorageValue != null) {
            isUpdate = true;
            // Rewrites both columns of the row whose _id equals the encrypted key.
            mDatabase.update(LocalStorageDatabase.TABLE_NAME, initialValues, LocalStorageDatabase.ID_COLUMN + " = ?", new String[]{encryptedKey});
        } else {
            mDatabase.insert(LocalStorageDatabase.TABLE_NAME, null, initialValues);
        }
        mDatabase.close();
        if(this.mWebViewLocalStorageCallback != null) {
            // The event carries the plain key and value, not the encrypted ones.
            final LocalStorageEvent localStorageEvent = new LocalStorageEvent(true, key, value);
            if(isUpdate) {
                this.mWebViewLocalStorageCallback.onItemUpdated(localStorageEvent);
            } else {
                this.mWebViewLocalStorageCallback.onItemInserted(localStorageEvent);
            }
        }
    }

    /**
     * Get a value from the local storage.
     * @param key localStorage item key
     * @return value localStorage item value
     */
    @JavascriptInterface
    public String getItem(String key) throws Exception {
        if(key == null) {
            if(this.mWebViewLocalStorageCallback != null) {
                this.mWebViewLocalStorageCallback.onLocalStorageError(new LocalStorageEvent(false, "Provided key is invalid"));
            }
            return null;
        }

        String value = null;
        mDatabase = mLocalStorageDatabase.getReadableDatabase();

        try {
            // If encryption throws, the exception is printed and the query runs with the plain key
            // instead.
            key = AESHelper.encrypt(key, mToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Cursor cursor = mDatabase.query(LocalStorageDatabase.TABLE_NAME, null, LocalStorageDatabase.ID_COLUMN + " = ?",
                new String[]{key}, null, null, null);

        if (cursor.moveToFirst()) {
            // The query has a null projection, so columns come back in table order and index 1 is
            // VALUE_COLUMN.
            value = cursor.getString(1);
        }

        if(value != null) {
            value = AESHelper.decrypt(value, mToken);
        }
        cursor.close();
        mDatabase.close();
        // Fires whether or not a row was found, and its event carries no key or value.
        if(this.mWebViewLocalStorageCallback != null) {
            this.mWebViewLocalStorageCallback.onItemRetrieved(new LocalStorageEvent(true));
        }

        // Null when no row matches the key.
        return value;
    }

    /**
     * Remove a value from the local storage.
     * @param key localStorage item key
     */
    @JavascriptInterface
    public void removeItem(final String key) throws JSONException {
        if(key == null) {
            if(this.mWebViewLocalStorageCallback != null) {
                this.mWebViewLocalStorageCallback.onLocalStorageError(new LocalStorageEvent(false, "Provided key is invalid"));
            }
            return;
        }

        // Keys are stored encrypted
        String encryptedKey = key;
        try {
            // If encryption throws, encryptedKey still holds the plain key and the delete uses
            // that.
            encryptedKey = AESHelper.encrypt(key, mToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDatabase = mLocalStorageDatabase.getWritableDatabase();
        // Deleting a key that has no row changes nothing, but onItemDeleted is still called.
        mDatabase.delete(LocalStorageDatabase.TABLE_NAME, LocalStorageDatabase.ID_COLUMN + " = ?", new String[]{encryptedKey});
        mDatabase.close();
        if(this.mWebViewLocalStorageCallback != null) {
            this.mWebViewLocalStorageCallback.onItemDeleted(new LocalStorageEvent(true, key, null));
        }
    }

    /**
     * Clear the local storage content.
     */
    @JavascriptInterface
    public void clear() throws JSONException {
        mDatabase = mLocalStorageDatabase.getWritableDatabase();
        // A null where clause deletes every row; the table itself stays in place.
        mDatabase.delete(LocalStorageDatabase.TABLE_NAME, null, null);
        mDatabase.close();
        if(this.mWebViewLocalStorageCallback != null) {
            this.mWebViewLocalStorageCallback.onLocalStorageCleared(new LocalStorageEvent(true));
        }
    }

    private static class LocalStorageDatabase extends SQLiteOpenHelper {

        private final String TAG = "LocalStorageDatabase";
        /**
         * Created by getInstance and never replaced afterwards.
         */
        private static LocalStorageDatabase mInstance = null;
        private final String mDatabaseName;

        /**
         * Table name in the database schema.
         */
        public static final String TABLE_NAME = "local_storage_table";

        /**
         * Database version.
         */
        public static final int DATABASE_VERSION = 2;

        /**
         * ID column in the table.
         */
        public static final String ID_COLUMN = "_id";

        /**
         * Value column in the table.
         */
        public static final String VALUE_COLUMN = "value";

        /**
         * Dictionary table create SQL
         */
        public static final String DICTIONARY_TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        ID_COLUMN  + " TEXT PRIMARY KEY, " +
                        VALUE_COLUMN  + " TEXT NOT NULL" +
                        ");";

        /**
         * Constructor.
         * @param context Application Context
         */
        private LocalStorageDatabase(Context context, String databaseName) {
            // If a database file already exists with a lower version, SQLiteOpenHelper calls
            // onUpgrade when the file is next opened.
            super(context, databaseName, null, DATABASE_VERSION);
            this.mDatabaseName = databaseName;
        }

        public static LocalStorageDatabase getInstance(Context context, String databaseName) {
            if (mInstance == null) {
                // Takes the application context, so the singleton never holds on to an Activity.
                mInstance = new LocalStorageDatabase(context.getApplicationContext(), databaseName);
            }
            return mInstance;
        }

        @Override
        public String getDatabaseName() {
            return mDatabaseName;
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            Log.d(TAG, "[onCreate] Database crated");
            sqLiteDatabase.execSQL(DICTIONARY_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.d(TAG, "[onUpgrade] Database upgraded, old version: " + oldVersion + " new one: " + newVersion);
            // Upgrading drops the table and builds it again, so every stored item is lost when
            // DATABASE_VERSION changes.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(sqLiteDatabase);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            Log.d(TAG, "[onOpen] LocalStorage database opened");

        }
    }
}
