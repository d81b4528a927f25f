/*
 * Keeps the app's local SQLite store: saved login accounts, a one-row UNIQUEID table of
 * device-wide settings, and a purchases table of product ids with their purchase times. The nested
 * helper creates and migrates the schema, and the constructor opens a writable handle, deleting
 * and reopening the file if it is corrupt. Billing data enters through processPurchase, which adds
 * or removes purchase rows. restorePurchases reads those rows to set AppSession flags and stores
 * the server time. Once per instance it also registers this object with the billing manager.
 * onPurchasesRestored then reads the rows again and asks that manager to consume products whose
 * window has passed, measured against the stored server time.
 */
package account;

import app.billing.BillingListener;
import app.billing.BillingManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApplication;
import de.pelnevan.comuniodroid.Logging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AccountDatabase implements BillingListener {

    /**
     * Shared tag for both Log.w and Logging.Write calls in this file and its helper.
     */
    private static final String TAG_ACCOUNT_DATABASE = "comaccountdatabase";

    /**
     * Owns the schema: onCreate builds every table for a fresh file, and onUpgrade adds columns to
     * files created under an older version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "COMDROID";
        /**
         * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade
         * or onDowngrade when they differ; the only migration step written starts from version 11.
         */
        private static final int DATABASE_VERSION = 12;

        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * _id holds the product id, so each product has at most one row, and replace() in
         * updatePurchase overwrites it; purchaseTime holds the seconds value that processPurchase
         * normalises. A failing CREATE is only logged, leaving the table missing.
         */
        private void createPurchasesTable(SQLiteDatabase database)
        {
            String query;

            try {
                query = "CREATE TABLE purchases("
                        + "_id TEXT PRIMARY KEY, "
                        + "quantity INTEGER, "
                        + "purchaseTime INTEGER)"
                        ;

                database.execSQL(query);
            } catch (SQLException exception) {
                Logging.Write(TAG_ACCOUNT_DATABASE, exception.getMessage());
            }
        }

        /**
         * Both statements share one try, so if UNIQUEID fails to create, ACCOUNTS is not attempted
         * either. UNIQUEID starts empty; its single row is inserted later by getOrCreateUserId.
         */
        private void createAccountTables(SQLiteDatabase database)
        {
            String query;

            try {
                // Defaults of 2 and -1 are what a fresh row gets; AccountInfo uses 2 as the
                // starting infonline and matomo levels too.
                query = "create table UNIQUEID("
                        + "id text primary key not null, "
                        + "infonline integer default 2 not null, "
                        + "autologinid integer default -1 not null, "
                        + "matomo integer default 2 not null"
                        + ");";

                database.execSQL(query);

                // The autoincrement _id is the account id that getAccount, deleteAccount,
                // setUserId and updateLastLogin look rows up by.
                query = "create table ACCOUNTS("
                        + "_id integer primary key autoincrement, "
                        + "domain text not null,"
                        + "username text not null,"
                        + "password text not null,"
                        + "lastoffer integer default 0 not null,"
                        + "userid integer default 0 not null,"
                        + "lastlogin integer default 0 not null"
                        + ");";

                database.execSQL(query);
            } catch (SQLException exception) {
                Logging.Write(TAG_ACCOUNT_DATABASE, exception.getMessage());
            }
        }

        /**
         * Runs only when no database file exists yet, so every table is created at the current
         * version.
         */
        @Override
        public void onCreate(SQLiteDatabase database)
        {
            Logging.Write(TAG_ACCOUNT_DATABASE, "createdb");
            createAccountTables(database);
            createPurchasesTable(database);
        }

        /**
         * Replaces the default behaviour, which throws, with logging only, so a file written by a
         * newer schema still opens with its tables as they are.
         */
        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            if (newVersion != DATABASE_VERSION) {
                Log.w(TAG_ACCOUNT_DATABASE, "Database downgrade from old: " + oldVersion + " to: " + newVersion);
            }
        }

        /**
         * Only a file at version 11 is migrated here; files from earlier versions keep their
         * tables, and a missing matomo column is added later by getUniqueIdValue or updateUniqueId
         * when a query on it fails.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            if (newVersion != DATABASE_VERSION) {
                Log.w(TAG_ACCOUNT_DATABASE, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                Logging.Write(TAG_ACCOUNT_DATABASE, "upgrade");
            } else {
                Logging.Write(TAG_ACCOUNT_DATABASE, "no upgrade neaded " + DATABASE_VERSION);
            }

            if (oldVersion == 11) {
                try {
                    // Uses default 2 to match a freshly created UNIQUEID, whereas the lazy path in
                    // getUniqueIdValue adds the column with default 1.
                    String query = "alter table UNIQUEID" +
                            " add matomo" +
                            " integer default 2 not null;";
                    database.execSQL(query);
                } catch (SQLException e) {
                    Logging.Write(TAG_ACCOUNT_DATABASE, e.getMessage());
                }
            }
        }
    }

    /**
     * Kept so ensureDatabaseOpen can build a new helper after the handle has been closed.
     */
    private final Context context;
    private DatabaseHelper helper;
    /**
     * Null only until the constructor succeeds; methods other than queryPurchases and
     * processPurchase use it directly without reopening.
     */
    private SQLiteDatabase database = null;
    /**
     * Set once by restorePurchases and never cleared; onPurchasesRestored calls consumeAll on it.
     */
    private BillingManager purchaseManager = null;
    /**
     * Server time handed to restorePurchases; onPurchasesRestored uses it as "now" when deciding
     * which products have expired.
     */
    private long currentSeason = 0;

    /**
     * A quantity of 0 deletes the product's row; any other value inserts or overwrites it by
     * primary key. Requires an open database.
     */
    private void updatePurchase(String productId, int quantity, long purchaseTime)
    {
        if (quantity == 0) { // consume/refund
            database.delete("purchases", "_id=?", new String[] { productId  });
            Logging.Write(TAG_ACCOUNT_DATABASE, "delete order" + "+ " + productId);
        } else {
            ContentValues values = new ContentValues();
            values.put("_id", productId);
            values.put("quantity", quantity);
            values.put("purchaseTime", purchaseTime);
            database.replace("purchases", null, values);
            Logging.Write(TAG_ACCOUNT_DATABASE, "update order" + "+ " + productId);
        }
    }

    /**
     * Returns the new row id, or -1 when domain is null or the insert fails, for example when a
     * null username or password breaks a NOT NULL column.
     */
    private long insertAccount(String domain, String username, String password)
    {
        if (domain == null) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("username", username);
        values.put("password", password);

        return database.insert("ACCOUNTS", null, values);
    }


    /**
     * Reads the column from the first UNIQUEID row and expects that row to exist already through
     * getOrCreateUserId. If the column is missing, the query throws; the column is then added with
     * default 1 and 1 is returned.
     */
    private int getUniqueIdValue(String columnName)
    {
        Cursor cursor;
        try {
            cursor = database.query(
                    "UNIQUEID",
                    new String[] { columnName },
                    null,
                    null,
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            int level = cursor.getInt(0);
            Logging.Write(TAG_ACCOUNT_DATABASE, columnName + ": " + level);
            cursor.close();

            return level;
        } catch (SQLException exception) {
            try {
                String query = "alter table UNIQUEID" +
                        " add " + columnName +
                        " integer default 1 not null;";

                database.execSQL(query);
            } catch (SQLException ignored) {
                // Logs the original query failure rather than the ALTER failure.
                Logging.Write(TAG_ACCOUNT_DATABASE, exception.getMessage());
            }

            return 1;
        }
    }

    /**
     * Column order shared by queryPurchases and processPurchase; readers look columns up by name.
     */
    private static final String purchaseColumns[] = {
            "_id",
            "quantity",
            "purchaseTime",
    };
    /**
     * Reopens the database first if needed; the caller must close the returned cursor.
     */
    private Cursor queryPurchases()
    {
        ensureDatabaseOpen();
        return database.query("purchases", purchaseColumns, null, null, null, null, null);
    }

    /**
     * Updates with no WHERE clause, so every UNIQUEID row gets the value; the table normally holds
     * one row. If the column is missing, it is added with default 1 and the update is retried
     * once.
     */
    private void updateUniqueId(String columnName, int level)
    {
        try {
            ContentValues updateValue = new ContentValues();
            updateValue.put(columnName, level);

            database.update("UNIQUEID", updateValue, null, null);
        } catch (SQLException exception) {
            try {
                String query = "alter table UNIQUEID" +
                        " add " + columnName +
                        " integer default 1 not null;";

                database.execSQL(query);

                ContentValues updateValue = new ContentValues();
                updateValue.put(columnName, level);
                database.update("UNIQUEID", updateValue, null, null);
            } catch (SQLException ignored) {
                Logging.Write(TAG_ACCOUNT_DATABASE, exception.getMessage());
            }
        }
    }

    @Override
    public void onPurchaseUpdated(boolean success, String message, int responseCode) {

    }

    @Override
    public void onBillingConnected(boolean success, String message) {

    }

    /**
     * Copies all rows into a list and closes the cursor before any consume call is made. For each
     * product, "now" is compared with purchaseTime plus a fixed offset. For example, a
     * comunio_adfree_1month row with purchaseTime P is consumed once currentSeason is greater than
     * P + 2851200.
     */
    @Override
    public void onPurchasesRestored(boolean success, String message) {
        Cursor cursor = queryPurchases();
        // Collect all stored products with their purchase times
        ArrayList<Pair<String, Long>> ownedProducts = new ArrayList<>();
        try {
            int iID = cursor.getColumnIndexOrThrow("_id");
            int iPurchaseTime = cursor.getColumnIndexOrThrow("purchaseTime");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(iID);
                long purchaseTime = cursor.getLong(iPurchaseTime);
                ownedProducts.add(new Pair<>(productId, purchaseTime));
            }
        } finally {
            cursor.close();
        }
        Logging.Write(TAG_ACCOUNT_DATABASE, "products:");
        // Raw list of product id strings; it may be empty when nothing has expired, and it is
        // passed to consumeAll either way.
        List consumeProducts = new ArrayList();
        // Consume expired products.
        for (int i = 0; i < ownedProducts.size(); i++) {
            String productId = ownedProducts.get(i).first;
            long purchaseTime = ownedProducts.get(i).second;
            Logging.Write(TAG_ACCOUNT_DATABASE, productId + " " + purchaseTime + " " + currentSeason);
            // Not the device clock but the serverTime last given to restorePurchases, so it must
            // use the same unit as the stored purchaseTime.
            long now = currentSeason;
            long sixMonths = 16070400 + purchaseTime;
            long oneMonth = 2851200 + purchaseTime;
            long oneMinute = 60 + purchaseTime;  // lifetime of the test purchase
            if (now > oneMonth) {
                if (productId.contentEquals("comunio_injurystatus_one_month")) consumeProducts.add("comunio_injurystatus_one_month");
                if (productId.contentEquals("comunio_statistics_one_month")) consumeProducts.add("comunio_statistics_one_month");
                if (productId.contentEquals("comunio_lastpoints_one_month")) consumeProducts.add("comunio_lastpoints_one_month");
                if (productId.contentEquals("comunio_bundle_one_month")) consumeProducts.add("comunio_bundle_one_month");
                if (productId.contentEquals("comunio_adfree_1month")) consumeProducts.add("comunio_adfree_1month");

            }
            if (now > sixMonths) {
                if (productId.contentEquals("comunio_adfree_6months")) consumeProducts.add("comunio_adfree_6months");
            }
            // The threshold is oneMonth * 6, which multiplies the whole sum (purchaseTime plus
            // offset), so it grows with purchaseTime; the same form is used for the next two event
            // bundles.
            if (productId.contentEquals("comunio_bundle_em2021") && now > oneMonth * 6) {
                consumeProducts.add("comunio_bundle_em2021");
            }
            if (productId.contentEquals("comunio_bundle_wc2022") && now > oneMonth * 6) {
                consumeProducts.add("comunio_bundle_wc2022");
            }
            if (productId.contentEquals("comunio_bundle_em2024") && now > oneMonth * 6) {
                consumeProducts.add("comunio_bundle_em2024");
            }
            if (productId.contentEquals("android.test.purchased")) {
                if (now > oneMinute) {
                    Logging.Write(TAG_ACCOUNT_DATABASE, "consuming");
                    consumeProducts.add("android.test.purchased");
                } else {
                    Logging.Write(TAG_ACCOUNT_DATABASE, "not consuming");
                }
            }
        }
        // Relies on purchaseManager, which restorePurchases assigns before adding this object as a
        // listener.
        purchaseManager.consumeAll(consumeProducts);
    }

    /**
     * If opening reports corruption, the file is deleted and opened again from scratch, so every
     * stored account, setting and purchase is lost; a second failure is not caught.
     */
    public AccountDatabase(Context context)
    {
        this.context = context;
        helper = new DatabaseHelper(this.context);

        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteDatabaseCorruptException exception) {
            context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
            // try it again...
            ensureDatabaseOpen();
        }
    }

    /**
     * Empties the purchases table without reopening the database first.
     */
    public void clearPurchases()
    {
        String sqlQuery = "delete from purchases";
        database.execSQL(sqlQuery);
    }

    /**
     * Closes the helper's connection; only queryPurchases and processPurchase reopen it
     * afterwards.
     */
    public void close()
    {
        helper.close();
    }

    /**
     * -1 is the column default and means that no account is set for auto-login.
     */
    public void resetAutoLoginId()
    {
        ContentValues updateValue = new ContentValues();
        updateValue.put("autologinid", -1);

        database.update("UNIQUEID", updateValue, null, null);
    }

    /**
     * An account matches only when domain, username and password all match, so a changed password
     * creates a new row. String.valueOf turns a null field into the text "null". In that case
     * nothing matches, insertAccount returns -1 for a null domain, and the account gets id -1.
     */
    public AccountInfo getOrCreateAccount(AccountInfo accountInfo)
    {
        String[] columnsToSelect = new String[] { "_id", "domain", "username", "password" };

        Cursor cursor = database.query(
                "ACCOUNTS",
                columnsToSelect,
                "domain = ?"
                        + " AND "
                        + "username = ?"
                        + " AND "
                        + "password = ?",
                new String[] {
                        String.valueOf(accountInfo.getDomain()),
                        String.valueOf(accountInfo.getUsername()),
                        String.valueOf(accountInfo.getPassword())
                },
                null,
                null,
                null);

        if (cursor.getCount() == 0) {
            Logging.Write(TAG_ACCOUNT_DATABASE, "ADD ACCOUNT " + accountInfo.getUsername());
            long accountId = insertAccount(accountInfo.getDomain(), accountInfo.getUsername(), accountInfo.getPassword());
            accountInfo.setId(accountId);
        } else {
            cursor.moveToFirst();
            accountInfo.setId(cursor.getLong(0));
        }

        cursor.close();

        return accountInfo;
    }

    /**
     * Returns null when no row has this id. The reads by index depend on the order of
     * columnsToSelect, which the getAllAccounts block repeats.
     */
    public AccountInfo getAccount(long accountId)
    {
        AccountInfo accountInfo = null;

        String[] columnsToSelect = new String[] {
                "_id",
                "domain",
                "username",
                "password",
                "lastoffer",
                "userid",
                "lastlogin"
        };

        Cursor cursor = database.query(
                "ACCOUNTS",
                columnsToSelect,
                "_id = '" + accountId + "'",
                null,
                null,
                null,
                null);

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();

            accountInfo = new AccountInfo();
            accountInfo.setId(cursor.getLong(0));
            accountInfo.setDomain(cursor.getString(1));
            accountInfo.setUsername(cursor.getString(2));
            accountInfo.setPassword(cursor.getString(3));
            accountInfo.setLastOffer(cursor.getInt(4));
            accountInfo.setUserId(cursor.getInt(5));
            accountInfo.setLastLogin(cursor.getLong(6));
        }

        cursor.close();

        return accountInfo;
    }

    /**
     * Returns an AccountInfo for every row, fully filled as in getAccount, in whatever order
     * SQLite returns them, since no ORDER BY is given; the result is empty when there are no
     * accounts.
     */
    public List getAllAccounts()
    {
        ArrayList<AccountInfo> accountList = new ArrayList<>();

        String[] columnsToSelect = new String[] {
                "_id",
                "domain",
                "username",
                "password",
                "lastoffer",
                "userid",
                "lastlogin"
        };

        Cursor cursor = database.query(
                "ACCOUNTS",
                columnsToSelect,
                null,
                null,
                null,
                null,
                null);

        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {

                AccountInfo accountInfo = new AccountInfo();
                accountInfo.setId(cursor.getLong(0));
                accountInfo.setDomain(cursor.getString(1));
                accountInfo.setUsername(cursor.getString(2));
                accountInfo.setPassword(cursor.getString(3));
                accountInfo.setLastOffer(cursor.getInt(4));
                accountInfo.setUserId(cursor.getInt(5));
                accountInfo.setLastLogin(cursor.getLong(6));
                cursor.moveToNext();
                accountList.add(accountInfo);
            }
        }

        cursor.close();

        return accountList;
    }

    /**
     * Reads autologinid, the value set by setAutoLoginId, so the result is an account id or -1. It
     * expects the UNIQUEID row to exist.
     */
    public int getNotifySetting()
    {
        Cursor cursor = database.query(
                "UNIQUEID",
                new String[] { "autologinid" },
                null,
                null,
                null,
                null,
                null);

        cursor.moveToFirst();
        int level = cursor.getInt(0);
        Logging.Write(TAG_ACCOUNT_DATABASE, "NotifySetting: " + level);

        cursor.close();

        return level;
    }

    public int getInfonlineValue()
    {
        return getUniqueIdValue("infonline");
    }

    public int getMatomoValue()
    {
        return getUniqueIdValue("matomo");
    }

    /**
     * Creates the single UNIQUEID row on first use with a random UUID; its other columns take
     * their defaults (2, -1, 2). The reads and updates of UNIQUEID elsewhere depend on this row
     * existing.
     */
    public String getOrCreateUserId()
    {
        Cursor cursor = database.query("UNIQUEID", new String[] { "id" }, null, null, null, null, null);

        String id;
        if (cursor.getCount() == 0) {
            id = UUID.randomUUID().toString();
            Logging.Write(TAG_ACCOUNT_DATABASE, "new id:" + id);

            ContentValues createValues = new ContentValues();
            createValues.put("id", id);
            database.insert("UNIQUEID", null, createValues);
        } else {
            cursor.moveToFirst();
            id = cursor.getString(0);
            Logging.Write(TAG_ACCOUNT_DATABASE, "from db: " + id);
        }

        cursor.close();

        return id;
    }

    /**
     * Builds a new helper each time it reopens; called from the constructor's corruption path,
     * queryPurchases and processPurchase.
     */
    public void ensureDatabaseOpen()
    {
        if (database == null || !database.isOpen()) {
            helper = new DatabaseHelper(context);
            database = helper.getWritableDatabase();
        }
    }

    public void deleteAccount(AccountInfo accountInfo)
    {
        // Skips null accounts and accounts that were never saved, whose id is still -1.
        if (accountInfo != null && accountInfo.getId() != -1) {
            database.delete("ACCOUNTS", "_id = '" + accountInfo.getId() + "'", null);
        }
    }

    public void setAutoLoginId(int accountId)
    {
        ContentValues updateValue = new ContentValues();
        updateValue.put("autologinid", accountId);

        database.update("UNIQUEID", updateValue, null, null);
    }

    public void setInfonline(int level)
    {
        updateUniqueId("infonline", level);
    }

    /**
     * Stores the device time in milliseconds both on the object and in the row, unlike purchase
     * times, which are kept in seconds.
     */
    public void updateLastLogin(AccountInfo accountInfo)
    {
        Calendar calendar = Calendar.getInstance();
        String whereClause = "_id=" + accountInfo.getId();
        long lastLogin = calendar.getTimeInMillis();
        accountInfo.setLastLogin(lastLogin);

        ContentValues updateValue = new ContentValues();
        updateValue.put("lastlogin", accountInfo.getLastLogin());

        database.update("ACCOUNTS", updateValue, whereClause, null);
    }

    public void setMatomo(int level)
    {
        updateUniqueId("matomo", level);
    }

    public void setUserId(long accountId, int userId)
    {
        String whereClause = "_id=" + accountId;

        ContentValues updateValue = new ContentValues();
        updateValue.put("userid", userId);

        database.update("ACCOUNTS", updateValue, whereClause, null);
    }

    /**
     * Stores serverTime for the later expiry check in onPurchasesRestored. Any purchase row, even
     * an unknown product id, sets foundSome. The listener is registered only on the first call
     * that has rows, a positive serverTime and a non-null app. The method returns true whatever it
     * finds.
     */
    public boolean restorePurchases(ComdroidApplication app, int serverTime)
    {
        boolean foundSome = false;
        currentSeason = serverTime;
        boolean activeSubscription = false;
        if (currentSeason > 0) activeSubscription = true;

        Cursor cursor = queryPurchases();
        // Collect all stored products with their purchase times
        ArrayList<Pair<String, Long>> ownedProducts = new ArrayList<>();
        try {
            int iID = cursor.getColumnIndexOrThrow("_id");
            int iPurchaseTime = cursor.getColumnIndexOrThrow("purchaseTime");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(iID);
                long purchaseTime = cursor.getLong(iPurchaseTime);
                ownedProducts.add(new Pair<>(productId, purchaseTime));
            }
        } finally {
            cursor.close();
        }
        Logging.Write(TAG_ACCOUNT_DATABASE, "products:");
        // Enable products for those records.
        for (int i = 0; i < ownedProducts.size(); i++) {
            String productId = ownedProducts.get(i).first;

            if (productId.contentEquals("comunio_injurystatus_one_month")) {
                AppSession.setLoginPending(true);
                AppSession.setOfflineMode(true);
                AppSession.setForcedUpdate(true);
            }

            if (productId.contentEquals("comunio_statistics_one_month")) {
                AppSession.setActivityPending(true);
                AppSession.setOfflineMode(true);
                AppSession.setForcedUpdate(true);
            }

            if (productId.contentEquals("comunio_lastpoints_one_month")) {
                AppSession.setGuestMode(true);
                AppSession.setOfflineMode(true);
                AppSession.setForcedUpdate(true);
            }
            if (productId.contentEquals("comunio_bundle_one_month")) {
                AppSession.setLoginPending(true);
                AppSession.setActivityPending(true);
                AppSession.setGuestMode(true);
                AppSession.setSyncDone(true);
                AppSession.setOfflineMode(true);
                // Rows are applied in table order, so a later row for one of the single-feature
                // products can set forced update back to true after this bundle cleared it.
                AppSession.setForcedUpdate(false);
            }
            if (productId.contentEquals("comunio_bundle_em2024")) {
                AppSession.setPaidSubscription(true);
            }
            if (productId.contentEquals("comunio_adfree_1month")) {
                AppSession.setOnline(true);
                AppSession.setSessionTimeout(1);
            }
            if (productId.contentEquals("comunio_adfree_6months")) {
                AppSession.setOnline(true);
                AppSession.setSessionTimeout(6);
            }
            if (productId.contentEquals("android.test.purchased")) {
                // for debugging.
                AppSession.setGuestMode(true);
            }
            foundSome = true;
        }
        // Because purchaseManager is never reset, this block runs at most once for each
        // AccountDatabase.
        if (foundSome && activeSubscription && purchaseManager == null && app != null) {
            purchaseManager = app.getDemandManager();
            purchaseManager.addListener(this);
            app.refreshDemand();
            Logging.Write(TAG_ACCOUNT_DATABASE, "creating pmanager");
        }
        Logging.Write(TAG_ACCOUNT_DATABASE, "CurrentSeason: " + serverTime);

        return true;
    }

    /**
     * Synchronized so that concurrent reports for the same product cannot interleave the lookup
     * and the write. level 1 means owned and consumed 1 means consumed. The method returns 1 when
     * the product is owned and stored afterwards, otherwise 0. orderId and token are not read
     * here.
     */
    public synchronized int processPurchase(String orderId, String productId, int level, int consumed, long purchaseTime, String token)
    {
        ensureDatabaseOpen();

        int addCount = 0;
        Cursor cursor = database.query(
                "purchases", purchaseColumns,
                "_id=?",
                new String[] { productId  },
                null, null, null, null);

        // Returns 0 without touching the table when no cursor comes back.
        if (cursor == null) {
            return addCount;
        }

        boolean inDatabase = false;
        while (cursor.moveToNext()) {

            Logging.Write(TAG_ACCOUNT_DATABASE, productId + " is already in DB");

            inDatabase = true;

            // Checked before level, so a consumed report removes the row even if level is 1.
            if (consumed == 1) {
                updatePurchase(productId, 0, purchaseTime);
                Logging.Write(TAG_ACCOUNT_DATABASE, productId + " consumed");
                addCount = 0;
            } else if (level == 1) {
                Logging.Write(TAG_ACCOUNT_DATABASE, productId + " not adding to DB (already in)");
                addCount = 1;
            } else {
                Logging.Write(TAG_ACCOUNT_DATABASE, productId + " removing from DB (refund)");
                updatePurchase(productId, 0, purchaseTime);
                addCount = 0;
            }
        }

        if (!inDatabase) {
            Logging.Write(TAG_ACCOUNT_DATABASE, productId + " not in DB");
            // Worked case: purchaseTime 0 is replaced by the current time in milliseconds. That
            // value is above the threshold, so it is divided by 1000 and stored in seconds. A time
            // already given in seconds stays below the threshold and is kept as is.
            long pTime = purchaseTime;
            // no purchase time given: use the current time
            if (purchaseTime == 0) pTime = new Date().getTime();
            // times in milliseconds are stored in seconds
            if (pTime > 14016248880L) pTime = pTime / 1000;
            if (level == 1) {
                Logging.Write(TAG_ACCOUNT_DATABASE, productId + " adding to DB " + pTime);
                updatePurchase(productId, 1, pTime);
                addCount = 1;
            } else {
                // A refund for a product that has no row leaves the table unchanged and returns 0.
                Logging.Write(TAG_ACCOUNT_DATABASE, productId + " not adding to DB (refund)");
            }
        }

        cursor.close();

        return addCount;
    }
}
