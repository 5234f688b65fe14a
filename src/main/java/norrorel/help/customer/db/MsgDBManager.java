package norrorel.help.customer.db;

import android.content.Context;

/**
 * 消息表: table Msg in area.db. dataId grows with every insert; isRead is 0 or 1.
 */
public class MsgDBManager extends DBManager {

	public MsgDBManager(Context context) {
		super(context, "CREATE TABLE IF NOT EXISTS Msg ("
				+ "dataId INTEGER PRIMARY KEY AUTOINCREMENT, msgTitle TEXT, msgType TEXT,"
				+ " dataType TEXT, data TEXT, msgContent TEXT, uid INTEGER, isRead INTEGER,"
				+ " mid TEXT, created_at TEXT, updated_at TEXT)");
	}
}
