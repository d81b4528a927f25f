/*
 * Keeps the app's local SQLite store of saved logins, a single-row settings table holding a
 * generated id and integer flags, and a table of store purchases, and turns those purchases into
 * license flags on State. The constructor opens the database through the nested helper, which
 * creates all three tables on first use. Account methods work on ACCOUNTS, the id and flag methods
 * on the one UNIQUEID row, and the purchase methods on the purchases table. checkLicense must run
 * before the inventory callback, because it records the season value the callback compares against
 * and is the only place that sets billing and registers this object as its listener.
 */
package de.pelnevan.comuniodroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import de.pelnevan.comuniodroid.billing.AndroidBilling;
import de.pelnevan.comuniodroid.billing.PurchaseManagerListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AccountDatabase  implements PurchaseManagerListener
{
	
	/**
	 * Writable handle shared by every query; reOpen replaces it once it is no longer open, but
	 * only the purchase methods call reOpen.
	 */
	private SQLiteDatabase database = null;
	private DatabaseHelper dbHelper;
	private final Context context;
	private AndroidBilling billing = null;
	/**
	 * Set by checkLicense and compared with stored purchase times in
	 * PurchaseManagerQueryInventoryFinished; it stays 0 until checkLicense has run.
	 */
	private long season = 0;
	
	public AccountDatabase(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context);
		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteDatabaseCorruptException e) {
			// A corrupt file is deleted as a whole and recreated through reOpen, so saved
			// accounts, the id row and purchases are all lost; a second failure inside reOpen is
			// not caught here.
			context.deleteDatabase("COMDROID");
			this.reOpen();
		}
	}
	
	
	/**
	 * Opens the file with version 12, so SQLiteOpenHelper calls onCreate for a new file and
	 * onUpgrade or onDowngrade when the stored version differs.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		private static final int DATABASE_VERSION = 12;
		
		public DatabaseHelper(Context context) {
			super(context, "COMDROID", null, DATABASE_VERSION);	
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			Logging.Write("comaccountdatabase", "createdb");
			createUniqueIdAndAccountsTables(db);
			createPurchasesTable(db);
		}		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// SQLiteOpenHelper passes the version given to its constructor as newVersion, so this
			// branch normally takes the else path and only logs.
			if(newVersion!=DATABASE_VERSION){
				Log.w("comaccountdatabase", "Database upgrade from old: " + oldVersion + " to: " + newVersion);
				Logging.Write("comaccountdatabase", "upgrade");
			}else{
				Logging.Write("comaccountdatabase", "no upgrade neaded "+DATABASE_VERSION);
			}
			// Only an upgrade that starts at version 11 changes the schema, by adding the matomo
			// column that onCreate already includes; other old versions keep their tables as they
			// are.
			if(oldVersion==11){
				try{
					// If the column already exists the statement throws, the message is logged and
					// opening continues.
					db.execSQL("alter table UNIQUEID add matomo integer default 2 not null;");
				}catch (SQLException se) {
					Logging.Write("comaccountdatabase", se.getMessage());
				}

			}
		}
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(newVersion!=DATABASE_VERSION){
				Log.w("comaccountdatabase", "Database downgrade from old: " + oldVersion + " to: " + newVersion);
			}
		}
		
		/**
		 * UNIQUEID is created empty; getOrCreateUniqueID inserts its single row, so the column
		 * defaults apply only once that row exists. Both statements share one try block, so if the
		 * first fails, ACCOUNTS is not created either.
		 */
		private void createUniqueIdAndAccountsTables(SQLiteDatabase db) {
			try {
				db.execSQL("create table UNIQUEID("
						+ "id text primary key not null, "
						+ "infonline integer default 2 not null, "
						+"autologinid integer default -1 not null, "
						+ "matomo integer default 2 not null);");
				db.execSQL("create table ACCOUNTS(" 
						+"_id integer primary key autoincrement, "
						+"domain text not null,"
						+"username text not null,"
						+"password text not null," 
						+"lastoffer integer default 0 not null,"
						+"userid integer default 0 not null,"
						+"lastlogin integer default 0 not null);");
			} catch (SQLException e) {
				Logging.Write("comaccountdatabase", e.getMessage());
			}
		}

		private void createPurchasesTable(SQLiteDatabase db) {
			try {
				// The product id is the primary key, so each product has at most one row;
				// writePurchase relies on this when it overwrites through replace.
				db.execSQL("CREATE TABLE purchases(_id TEXT PRIMARY KEY, quantity INTEGER, purchaseTime INTEGER)");
			}  
			catch (SQLException e) 
			{ 
				Logging.Write("comaccountdatabase", e.getMessage());
			}	
		}
	}	


	/**
	 * Returns the new row id, or -1 when the domain is null or the insert fails; findOrAddAccount
	 * stores that value as the account's sqlid.
	 */
	private long insertAccount(String domain, String username,  String password) {
		if (domain == null) {
			return -1;
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put("domain", domain);
		initialValues.put("username", username);
		initialValues.put("password", password);
		return database.insert(ACCOUNT_TABLE, null, initialValues);
	}



	/**
	 * Reads the named integer column from the first UNIQUEID row and returns 1 if the query
	 * throws. A missing column makes the query fail, so the catch adds it with default 1; this
	 * call still returns 1, and the next call reads the stored value. The row made by
	 * getOrCreateUniqueID must already exist.
	 */
	private int readUniqueIdValue(String valyeName){
		int return_value = 1;
		try{
		Cursor cursor = database.query(UNIQUE_ID_TABLE, new String[]{ valyeName}, null, null, null, null, null);
		cursor.moveToFirst();
			 return_value = cursor.getInt(0);
		Logging.Write("comaccountdatabase", valyeName + ": " + return_value);
		cursor.close();
		}catch (SQLException se) {
				try{
				database.execSQL("alter table UNIQUEID add "+valyeName+" integer default 1 not null;");
				}catch (SQLException se2) {
					Logging.Write("comaccountdatabase", se.getMessage());
				}
		}
		return return_value;
	}

	/**
	 * Does nothing while the current handle is open; otherwise it builds a new helper and opens
	 * again, which also recreates the tables when the file was deleted.
	 */
	public void reOpen()
	{
		if (database!=null&&database.isOpen()) {
			return;
		}
		dbHelper = new DatabaseHelper(this.context);
		database = dbHelper.getWritableDatabase();
	}

	private Cursor queryPurchases(){
		this.reOpen();
		return database.query(TABLE_PURCHASES, PURCHASE_COLUMNS, null, null,
				null, null, null);
	}
	/**
	 * Sets the column on every UNIQUEID row, since the update has no where clause. If the column
	 * is missing, the update throws, the column is added with default 1 and the update is repeated
	 * once.
	 */
	private void writeUniqueIdValue(String valyeName, int inf){
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(valyeName, inf);
			database.update(UNIQUE_ID_TABLE, initialValues, null, null);
		}catch (SQLException se) {
			try{
					database.execSQL("alter table UNIQUEID add "+valyeName+" integer default 1 not null;");
					ContentValues initialValues = new ContentValues();
					initialValues.put(valyeName, inf);
					database.update(UNIQUE_ID_TABLE, initialValues, null, null);
			}catch (SQLException se2) {
				Logging.Write("comaccountdatabase", se.getMessage());
			}

		}
	}

	/**
	 * We use the product id string as primary key and as a Java string inside the code as well.
	 */
	private static final String TABLE_PURCHASES = "purchases";
	private static final String COL_ID = "_id";
	private static final String COL_QUANTITY = "quantity";
	private static final String COL_PURCHASE_TIME = "purchaseTime";
	private static final String[] PURCHASE_COLUMNS = {
			COL_ID,
			COL_QUANTITY,
			COL_PURCHASE_TIME
	};

	/**
	 * A quantity of 0 deletes the product's row; any other value inserts or overwrites it through
	 * replace, keyed on the product id.
	 */
	private void writePurchase(String productId, int quantity, long purchaseTime){
		
		if(quantity==0){
			database.delete(TABLE_PURCHASES, "_id=?", new String[] { productId });
			Logging.Write("comaccountdatabase", "delete order+ "+ productId);
		}else{
			ContentValues cv = new ContentValues();
			cv.put(COL_ID, productId);
			cv.put(COL_QUANTITY, quantity);
			cv.put(COL_PURCHASE_TIME, purchaseTime);
			database.replace(TABLE_PURCHASES, null, cv);
			Logging.Write("comaccountdatabase", "update order+ "+ productId);
		}
	}

	/**
	 * Reconciles one purchase reported by billing with the table and returns 1 if the product
	 * should count as owned. If a row exists, consumed 1 or a purchaseState other than 1 deletes
	 * it and returns 0, while purchaseState 1 keeps it and returns 1. If no row exists,
	 * purchaseState 1 inserts it with quantity 1 and returns 1; any other state leaves the table
	 * unchanged. orderId and developerPayload are not read.
	 */
	public synchronized int updatePurchase(String orderId, String productId, int purchaseState, int consumed, long purchaseTime, String developerPayload) {
		int return_value = 0;
		this.reOpen();
		Cursor cur = database.query(TABLE_PURCHASES , PURCHASE_COLUMNS, "_id=?", new String[] { productId }, null, null, null, null);
		if (cur == null) {
			return 0;
		}
		boolean in = false;
		// The product id is unique, so this loop runs at most once.
		while(cur.moveToNext()) {
			Logging.Write("comaccountdatabase", productId+" is already in DB");
			if(consumed==1){
				writePurchase(productId,0,purchaseTime);
				Logging.Write("comaccountdatabase", productId+" consumed");
			}else{
				if(purchaseState==1){
					Logging.Write("comaccountdatabase", productId+" not adding to DB (already in)");
					return_value=1;
				}else{
					Logging.Write("comaccountdatabase", productId+" removing from DB (refund)");
					writePurchase(productId,0,purchaseTime);
				}
			}	
			in = true;
		}
		if(!in){
			Logging.Write("comaccountdatabase", productId+" not in DB");
			// A time of 0 is replaced with the current time in milliseconds.
			if(purchaseTime==0){
				Date d = new Date();  // Erstellt ein Date-Objekt
				purchaseTime =d.getTime();//gibt Millis zurück
			}
			// Values above this threshold are divided by 1000, so a millisecond time such as the
			// one from Date.getTime() is stored in seconds, while smaller values are stored as
			// given.
			if(purchaseTime>14016248880l){
				purchaseTime = purchaseTime / 1000L;
			}
			if(purchaseState==1){
				Logging.Write("comaccountdatabase", productId+" adding to DB "+purchaseTime);
				writePurchase(productId,1,purchaseTime);
				return_value=1;
			}else{
				Logging.Write("comaccountdatabase", productId+" not adding to DB (refund)");
			}

		}
			
		cur.close();
		return return_value;
	}
	
	/**
	 * Looks up an account matching domain, username and password together. If none matches, it
	 * inserts one and gives the input object the new row id (or -1); otherwise it uses the first
	 * match's id. The same object is returned, modified in place. String.valueOf turns a null
	 * field into the text "null" for the match.
	 */
	public AccountInfo findOrAddAccount(AccountInfo in) {
		AccountInfo ret = in;
		Cursor cur=database.query(ACCOUNT_TABLE, new String[] { ACCOUNT_ID_COLUMN, ACCOUNT_DOMAIN_COLUMN, ACCOUNT_USERNAME_COLUMN, ACCOUNT_PASSWORD_COLUMN},
		ACCOUNT_DOMAIN_COLUMN + " = ? AND " + ACCOUNT_USERNAME_COLUMN + " = ? AND "  
		+ ACCOUNT_PASSWORD_COLUMN + " = ?", 
		new String[] { String.valueOf(in.getDomain()), String.valueOf(in.getUsername()), String.valueOf(in.getPassword()) },
		null, null, null);
		int rowcount = cur.getCount();
		if (rowcount == 0) {
			Logging.Write("comaccountdatabase", "ADD ACCOUNT "+ in.getUsername());
			long row=insertAccount(in.getDomain(), in.getUsername(), in.getPassword());
			ret.setSqlid(row);
		} else {
			cur.moveToFirst();
			ret.setSqlid(cur.getLong(0));
		}
		cur.close();
		return ret;
	}
	
	
	/**
	 * Builds one AccountInfo per row; the projection's column order fixes the indexes 0 to 6 read
	 * below, and an empty table gives an empty list.
	 */
	public List<AccountInfo> getAccounts() {
		ArrayList<AccountInfo> list = new ArrayList<>();
		Cursor cur=database.query(ACCOUNT_TABLE, new String[] { ACCOUNT_ID_COLUMN, ACCOUNT_DOMAIN_COLUMN, ACCOUNT_USERNAME_COLUMN, ACCOUNT_PASSWORD_COLUMN, ACCOUNT_LASTOFFER_COLUMN, ACCOUNT_USERID_COLUMN, ACCOUNT_LASTLOGIN_COLUMN }, null, null, null, null, null);
		int rowcount = cur.getCount();
		if (rowcount > 0) {
			cur.moveToFirst();
			for (int i = 0; i < rowcount; i++) {
				AccountInfo info = new AccountInfo();
				info.setSqlid(cur.getLong(0));
				info.setDomain(cur.getString(1));
				info.setUsername(cur.getString(2));
				info.setPassword(cur.getString(3));
				info.setNotifylastoffer(cur.getInt(4));
				info.setNotifyid(cur.getInt(5));
				info.setLastlogin(cur.getLong(6));
				cur.moveToNext();
				list.add(info);
			}
		}
		cur.close();
		return list;
	}


	
	
	/**
	 * Returns the account with that row id, or null if there is none, reading the same seven
	 * columns in the same order as getAccounts.
	 */
	public AccountInfo getAccountBySqlId(long id)
	{
		AccountInfo ret = null; 
		Cursor cur=database.query(ACCOUNT_TABLE, new String[] { ACCOUNT_ID_COLUMN, ACCOUNT_DOMAIN_COLUMN, ACCOUNT_USERNAME_COLUMN, ACCOUNT_PASSWORD_COLUMN, ACCOUNT_LASTOFFER_COLUMN, ACCOUNT_USERID_COLUMN, ACCOUNT_LASTLOGIN_COLUMN },
	ACCOUNT_ID_COLUMN + " = '" + id + "'", 
		null, null, null, null);
		int rowcount = cur.getCount();
		if (rowcount != 0) {
			cur.moveToFirst();
			ret = new AccountInfo();
			ret.setSqlid(cur.getLong(0));
			ret.setDomain(cur.getString(1));
			ret.setUsername(cur.getString(2));
			ret.setPassword(cur.getString(3));
			ret.setNotifylastoffer(cur.getInt(4));
			ret.setNotifyid(cur.getInt(5));
			ret.setLastlogin(cur.getLong(6));
		} else {
			ret = null;
		}
		cur.close();
		return ret;
		
	} 
	/**
	 * Ignores null and accounts that were never stored, whose sqlid is still the AccountInfo
	 * default of -1.
	 */
	public void removeAccount(AccountInfo acc) {
		if (acc == null) {
			return;
		}
		if (acc.getSqlid() == -1) {
			return;
		}
		database.delete(ACCOUNT_TABLE, ACCOUNT_ID_COLUMN + " = '" + acc.getSqlid() + "'", null);
	}
	/**
	 * Writes notifyid into the userid column, which getAccounts reads back through setNotifyid.
	 */
	public void setNotifyId(long id, int notifyid) {
		String where = ACCOUNT_ID_COLUMN + "=" + id;
		ContentValues initialValues = new ContentValues();
		initialValues.put(ACCOUNT_USERID_COLUMN, notifyid);
		database.update(ACCOUNT_TABLE, initialValues, where, null);
	}
	/**
	 * Stamps both the object and its row with the current time in milliseconds; the object needs a
	 * stored sqlid, or no row matches.
	 */
	public void setLastLogin(AccountInfo acc) {
		Calendar cal = Calendar.getInstance();
		String where = ACCOUNT_ID_COLUMN + "=" + acc.getSqlid();
		acc.setLastlogin(cal.getTimeInMillis());
		ContentValues initialValues = new ContentValues();
		initialValues.put(ACCOUNT_LASTLOGIN_COLUMN, acc.getLastlogin());
		database.update(ACCOUNT_TABLE, initialValues, where, null);
	}
	
	/**
	 * Returns the id stored in UNIQUEID, inserting a random UUID row when the table is empty. This
	 * insert is the only place in this class that creates the row, so the flag getters and setters
	 * depend on this having been called first.
	 */
	public String getOrCreateUniqueID() 
	{
		String randomID = null;
		
		Cursor cur = database.query(UNIQUE_ID_TABLE, new String[] { UNIQUE_ID_NAME}, null, null, null, null, null);
		int rowcount = cur.getCount();
		if (rowcount == 0) {
			// create ID
			randomID = UUID.randomUUID().toString();
			Logging.Write("comaccountdatabase", "new id:"+randomID);
			ContentValues initialValues = new ContentValues();
			initialValues.put(UNIQUE_ID_NAME, randomID);
			database.insert(UNIQUE_ID_TABLE, null, initialValues);
		} else {
			//use old ID
			cur.moveToFirst();
			randomID = cur.getString(0);
			Logging.Write("comaccountdatabase", "from db: "+randomID);
		}
		cur.close();
		return randomID;
	}

	public int getINFOnline() {
		return readUniqueIdValue(UNIQUE_ID_INFONLINE);
	}
	public void setINFOnline(int inf) {
		writeUniqueIdValue(UNIQUE_ID_INFONLINE, inf);
	}
	public int getMatomo() {
		return readUniqueIdValue(UNIQUE_ID_MATOMO);
	}
	public void setMatomo(int inf) {
		writeUniqueIdValue(UNIQUE_ID_MATOMO, inf);
	}

	/**
	 * Reads every stored purchase and sets the matching State license flags; any stored row counts
	 * as a store entry. The bundle sets the single-item flag to false and each single product sets
	 * it to true, so the final value depends on row order when both kinds are stored. The method
	 * always returns true.
	 */
	public boolean checkLicense(ComdroidApplication app, int CurrentSeason){
		boolean active_season = false;
		season =CurrentSeason;
		if(CurrentSeason>0){
			active_season=true;
		}
		Cursor cur = queryPurchases();
		List<Pair<String, Long>> products= new ArrayList<>();
		try {
			int idCol = cur.getColumnIndexOrThrow(COL_ID);
			int timeCol = cur.getColumnIndexOrThrow(COL_PURCHASE_TIME);
			while (cur.moveToNext()) {
				String id = cur.getString(idCol);
				long purchaseTime = cur.getLong(timeCol);
				products.add(new Pair<>(id, purchaseTime));
			}

		} finally {
			cur.close();
		}
		Logging.Write("comaccountdatabase", "products:");
		boolean has_store_entry = false;
		for(int i=0;i<products.size();i++){
			String product = products.get(i).first;
	
			has_store_entry = true;
			if(product.contentEquals("comunio_injurystatus_one_month")){
				State.setlicensePlayerStatus(true);
				State.setlicenseBoughtSomething(true);
				State.setlicenseUserHasSingleItemInsteadOFBundle(true);
			}
			if(product.contentEquals("comunio_statistics_one_month")){
				State.setlicensePlayerStatistics(true);
				State.setlicenseBoughtSomething(true);
				State.setlicenseUserHasSingleItemInsteadOFBundle(true);
			}
			if(product.contentEquals("comunio_lastpoints_one_month")){
				State.setlicensePlayerLastPoints(true);
				State.setlicenseBoughtSomething(true);
				State.setlicenseUserHasSingleItemInsteadOFBundle(true);
			}
			if(product.contentEquals("comunio_bundle_one_month")){
				State.setlicensePlayerStatus(true);
				State.setlicensePlayerStatistics(true);
				State.setlicensePlayerLastPoints(true);
				State.setlicenseBoughtPackage(true);
				State.setlicenseBoughtSomething(true);
				State.setlicenseUserHasSingleItemInsteadOFBundle(false);
			}
			if(product.contentEquals("comunio_bundle_wc2022")){
				State.setlicenseEventPackage(true);
			}

			if(product.contentEquals("android.test.purchased")){
				State.setlicensePlayerLastPoints(true);

			}

		}
		// Takes the app's billing object, registers this listener and starts billing setup only
		// when a purchase is stored, the season is positive and app is given; the null check on
		// billing makes this happen at most once per instance.
		if(has_store_entry&&active_season&&billing==null && app!=null){
			billing = app.getBilling();
			billing.addListener(this);
			app.billingInitialize();
			Logging.Write("comaccountdatabase", "creating pmanager");
		}
		Logging.Write("comaccountdatabase", "CurrentSeason: " + CurrentSeason);
		return true;
	}

	/**
	 * Reads autologinid from the first UNIQUEID row, where -1 is both the column default and the
	 * value deleteAutoLoginId writes; the row must already exist.
	 */
	public int getAutoLoginId() {
		int is = -1;
		Cursor cur = database.query(UNIQUE_ID_TABLE, new String[] { UNIQUE_ID_AUTOLOGIN }, null, null, null, null, null);		
		cur.moveToFirst();
		is = cur.getInt(0);
		Logging.Write("comaccountdatabase", "NotifySetting: " + is);
		cur.close();
		return is;
	}

	public void deleteAutoLoginId() {
		ContentValues initialValues = new ContentValues();
		initialValues.put(UNIQUE_ID_AUTOLOGIN, -1);
		database.update(UNIQUE_ID_TABLE, initialValues, null, null);	
	}
	
	public void setAutoLoginId(int id) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(UNIQUE_ID_AUTOLOGIN, id);
		database.update(UNIQUE_ID_TABLE, initialValues, null, null);
	}
	
	private static final String UNIQUE_ID_TABLE = "UNIQUEID";
	private static final String UNIQUE_ID_NAME = "id";
	private static final String UNIQUE_ID_AUTOLOGIN = "autologinid";
	private static final String UNIQUE_ID_INFONLINE = "infonline";
	private static final String UNIQUE_ID_MATOMO = "matomo";
	private static final String ACCOUNT_TABLE = "ACCOUNTS";
	private static final String ACCOUNT_ID_COLUMN = "_id";
	private static final String ACCOUNT_DOMAIN_COLUMN = "domain";
	private static final String ACCOUNT_USERNAME_COLUMN = "username";
	private static final String ACCOUNT_USERID_COLUMN = "userid";
	private static final String ACCOUNT_LASTOFFER_COLUMN = "lastoffer";
	private static final String ACCOUNT_LASTLOGIN_COLUMN = "lastlogin";
	private static final String ACCOUNT_PASSWORD_COLUMN = "password";

	@Override
	public void PurchaseFinished(boolean success, String product, int response) {

	}

	@Override
	public void PurchaseManagerSetupFinished(boolean success, String errorId) {

	}

	/**
	 * Collects stored products whose limit has passed and hands them to billing.consume. For
	 * monthly products the limit is purchase time plus 33 days in seconds (60*60*24*33 = 2851200):
	 * a purchase time of 1000 with season 3000000 gives 2852200, which is less, so the product is
	 * consumed. billing and season both come from checkLicense, which registered this listener.
	 */
	@Override
	public void PurchaseManagerQueryInventoryFinished(boolean success, String errorId) {
		Cursor cur = queryPurchases();
		List<Pair<String, Long>> products= new ArrayList<>();
		try {
			int idCol = cur.getColumnIndexOrThrow(COL_ID);
			int timeCol = cur.getColumnIndexOrThrow(COL_PURCHASE_TIME);
			while (cur.moveToNext()) {
				String id = cur.getString(idCol);
				long purchaseTime = cur.getLong(timeCol);
				products.add(new Pair<>(id, purchaseTime));
			}

		} finally {
			cur.close();
		}
		Logging.Write("comaccountdatabase", "products:");
		List<String> consumables=new ArrayList<String>();

		for(int i=0;i<products.size();i++) {
			String product = products.get(i).first;
			long time = products.get(i).second;
			Logging.Write("comaccountdatabase", product + " " + time + " " + season);
			if(season> (time+(60*60*24*33)) ){

				if(product.contentEquals("comunio_injurystatus_one_month")) {
					consumables.add("comunio_injurystatus_one_month");
				}
				if(product.contentEquals("comunio_statistics_one_month")) {
					consumables.add("comunio_statistics_one_month");
				}
				if(product.contentEquals("comunio_lastpoints_one_month")) {
					consumables.add("comunio_lastpoints_one_month");
				}
				if(product.contentEquals("comunio_bundle_one_month")) {
					consumables.add("comunio_bundle_one_month");
				}
			}
			// For these two bundles the limit is six times the sum of purchase time and 33 days.
			if(product.contentEquals("comunio_bundle_em2021")&& (season> (time+(60*60*24*33))*6)) {
				consumables.add("comunio_bundle_em2021");
			}
			if(product.contentEquals("comunio_bundle_wc2022")&& (season> (time+(60*60*24*33))*6)) {
				consumables.add("comunio_bundle_wc2022");
			}

			if(product.contentEquals("android.test.purchased")){
				// The test product uses a 60-second window instead of 33 days.
				if(season> (time+(60)) ){
					Logging.Write("comaccountdatabase", "consuming");
					consumables.add("android.test.purchased");
				}else{
					Logging.Write("comaccountdatabase", "not consuming");

				}

			}

		}
		// The list may be empty when no product has passed its limit.
		billing.consume(consumables);


	}
	/**
	 * Removes all purchase rows; license flags already set on State are not reset here.
	 */
	public void clearPurchases() {
        database.execSQL("delete from "+TABLE_PURCHASES);
	}

	/**
	 * Closes the helper's database; afterward only the purchase methods reopen it through reOpen,
	 * so the other methods need a new instance.
	 */
	public void close() {
		dbHelper.close();
	}

}
