/*
 * Opens and closes a SQLiteDatabase obtained from DBManager, keeping the handle in a static field
 * that every MessageDB instance shares, and deletes the "area.db" database through a given
 * Context; it also holds the "userInfo" preferences.
 */
package norrorel.help.customer.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

public class MessageDB {
	private DBManager dBManager;
	private static SQLiteDatabase database;
	private SharedPreferences sp;
	private Context context;

	public MessageDB(Context context) {
		dBManager = new DBManager(context);
		sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		this.context = context;
	}
	
	/**
	 * 打开数据库
	 */
	protected void openDataBase() {
		database = dBManager.openDatabase();
	}

	/**
	 * 关闭数据库
	 */
	protected void closeDataBase() {
		if(database != null) {
			database.close();
		}
	}
	
	/**
	 * 删除数据库
	 */
	public void deleteDataBase(Context context){
		context.deleteDatabase("area.db");
	}
}
