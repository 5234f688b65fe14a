package norrorel.help.customer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the local database file area.db (the file the *DB classes delete) and makes sure its
 * table exists. This one serves table cart; MsgDBManager serves table Msg in the same file.
 */
public class DBManager {
	private static final String DB_NAME = "area.db";
	private Context context;
	private String createTable;

	public DBManager(Context context) {
		this(context, "CREATE TABLE IF NOT EXISTS cart ("
				+ "cid INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, pid INTEGER, sid INTEGER,"
				+ " num INTEGER, goods_name TEXT, shop_name TEXT, img TEXT, category_id INTEGER,"
				+ " product_content TEXT, price REAL, discount_price REAL, community_id TEXT)");
	}

	protected DBManager(Context context, String createTable) {
		this.context = context;
		this.createTable = createTable;
	}

	/**
	 * 打开数据库: a new writable handle; the caller closes it.
	 */
	public SQLiteDatabase openDatabase() {
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL(createTable);
		return db;
	}
}
