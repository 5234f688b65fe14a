/*
 * Stores and reads notification messages in a SQLite table Msg. Each row is tied to the user id
 * held under "userId" in the "userInfo" preferences (default "0"), and every query, update and
 * delete filters on that id. All instances share one static database handle: each public method
 * reopens it through MsgDBManager when it is null or closed, and most close it again before
 * returning. Reads map each row into a Message. saveMessage uses getMessage to check the data
 * column, so a message already stored for the user is not inserted twice. Rows carry an isRead
 * flag, 0 when saved and 1 after updateMessageRead, which the two count methods rely on.
 */
package norrorel.help.customer.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import norrorel.help.customer.entity.Message;
import norrorel.help.customer.utils.Tools;

/**
 * 系统通知信息表
 */
public class NorroRelMsgDB {
	/**
	 * Static, so a close in one instance closes the handle for every other instance; the
	 * null-or-closed check at the top of each method is what lets later calls reopen it.
	 */
	private static SQLiteDatabase database;
	private MsgDBManager dBManager;
	private SharedPreferences sp;
	private Context context;

	public NorroRelMsgDB(Context context) {
		dBManager = new MsgDBManager(context);
		// Only the "userId" entry is read from these preferences, and it is read again at each
		// call, so a change of user takes effect on the next query without recreating this object.
		this.sp = context.getSharedPreferences("userInfo", context.MODE_PRIVATE);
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
		if (database != null) {
			database.close();
		}
	}

	/**
	 * 删除数据库
	 * @param context
	 */
	public void deleteDataBase(Context context) {
		// Deletes the database file named here through the given Context; the static handle field
		// is not cleared.
		context.deleteDatabase("area.db");
	}

	/**
	 * Returns every message of the current user, newest created_at first; the list is empty when
	 * there are none and null only if reading a row throws.
	 */
	public List<Message> getByUidAllMessage() {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}

		Cursor cur = database.rawQuery("SELECT * from Msg where uid="+ sp.getString("userId", "0") + " order by created_at desc", null);
		if (cur != null) {
			List<Message> list = null;
			try {
				int num = cur.getCount();
				list = new ArrayList<Message>(num);
				if (cur.moveToFirst()) {
					do {
						// dataId is read as an int and stored on the Message as its decimal text,
						// e.g. 42 becomes "42".
						int dataId = cur.getInt((cur.getColumnIndex("dataId")));
						String msgTitle = cur.getString(cur.getColumnIndex("msgTitle"));
						String msgType = cur.getString((cur.getColumnIndex("msgType")));
						String dataType = cur.getString(cur.getColumnIndex("dataType"));
						String data = cur.getString(cur.getColumnIndex("data"));
						String msgContent = cur.getString(cur.getColumnIndex("msgContent"));
						String uid = cur.getString((cur.getColumnIndex("uid")));
						String mid = cur.getString((cur.getColumnIndex("mid")));
						String created_at = cur.getString(cur.getColumnIndex("created_at"));

						Message message = new Message();
						message.setDataId(String.valueOf(dataId));
						message.setMsgTitle(msgTitle);
						message.setMsgType(msgType);
						message.setMid(mid);
						message.setDataType(dataType);
						message.setData(data);
						message.setMsgContent(msgContent);
						message.setUid(uid);
						message.setAddTime(created_at);

						list.add(message);

					} while (cur.moveToNext());
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The database and cursor are closed on every exit from the try, including the
				// normal return of the list.
				database.close();
				cur.close();
			}
		} else {
			database.close();
			cur.close();
		}
		return null;
	}

	//查询消息列表
	public List<Message> getByUidTypeMessage(String msgType) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}

		String sql = "SELECT * from Msg where msgType=? and uid="+ sp.getString("userId", "0") + " order by created_at desc";
		Cursor cur = database.rawQuery(sql, new String[] { String.valueOf(msgType) });
		if (cur != null) {
			List<Message> list = null;
			try {
				int num = cur.getCount();
				list = new ArrayList<Message>(num);
				if (cur.moveToFirst()) {
					do {
						int dataId = cur.getInt((cur.getColumnIndex("dataId")));
						String msgTitle = cur.getString(cur.getColumnIndex("msgTitle"));
						String msgType_new = cur.getString((cur.getColumnIndex("msgType")));
						String dataType = cur.getString(cur.getColumnIndex("dataType"));
						String data = cur.getString(cur.getColumnIndex("data"));
						String msgContent = cur.getString(cur.getColumnIndex("msgContent"));
						String uid = cur.getString((cur.getColumnIndex("uid")));
						String mid = cur.getString((cur.getColumnIndex("mid")));
						String addTime = cur.getString(cur.getColumnIndex("created_at"));

						Message message = new Message();
						message.setDataId(String.valueOf(dataId));
						message.setMsgTitle(msgTitle);
						message.setMid(mid);
						message.setMsgType(msgType_new);
						message.setDataType(dataType);
						message.setData(data);
						message.setAddTime(addTime);
						message.setMsgContent(msgContent);
						message.setUid(uid);
						list.add(message);

					} while (cur.moveToNext());
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.close();
				cur.close();
			}
		} else {
			database.close();
			cur.close();
		}
		return null;
	}

	//查询消息内容
	public Message getByUidMessage(String msgType) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// "order by dataId desc limit 0,1" keeps at most the row with the highest dataId, so the
		// loop below runs once and the result is the latest message of the type, or null when the
		// user has none.
		String sql = "select * from Msg where msgType = ? and uid="+ sp.getString("userId", "0") +" order by dataId desc limit 0,1";
		Cursor cur = database.rawQuery(sql, new String[] { String.valueOf(msgType) });
		if (cur != null) {
			Message message = null;
			try {
				cur.getCount();
				if (cur.moveToFirst()) {
					do {
						int dataId = cur.getInt((cur.getColumnIndex("dataId")));
						String msgTitle = cur.getString(cur.getColumnIndex("msgTitle"));
						String msgType_new = cur.getString((cur.getColumnIndex("msgType")));
						String dataType = cur.getString(cur.getColumnIndex("dataType"));
						String data = cur.getString(cur.getColumnIndex("data"));
						String msgContent = cur.getString(cur.getColumnIndex("msgContent"));
						String uid = cur.getString((cur.getColumnIndex("uid")));
						String addTime = cur.getString(cur.getColumnIndex("created_at"));
						String mid = cur.getString((cur.getColumnIndex("mid")));
						message = new Message();
						message.setDataId(String.valueOf(dataId));
						message.setMid(mid);
						message.setMsgTitle(msgTitle);
						message.setMsgType(msgType_new);
						message.setDataType(dataType);
						message.setData(data);
						message.setMsgContent(msgContent);
						message.setUid(uid);
						message.setAddTime(addTime);
					} while (cur.moveToNext());
				}
				return message;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.close();
				cur.close();
			}
		} else {
			database.close();
			cur.close();
		}
		return null;
	}

	/**
	 * 根据类型获取消息数量
	 */
	public int getMessagesCount(String msgType) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}

		// Counts unread rows of one type by fetching them and taking the cursor's row count; the
		// database is left open for the next call.
		Cursor cur = database.rawQuery("SELECT * from Msg where isRead = 0 and msgType=? and uid="+ sp.getString("userId", "0"), new String[] { String.valueOf(msgType) });
		int count = cur.getCount();
		cur.close();
		return count;
	}

	/**
	 * 获取所有消息数量
	 */
	public int getAllMessagesCount() {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		String user_id = sp.getString("userId", "0");
		int count = 0;
		// When Tools.isNull reports the stored id blank, no query runs and 0 is returned.
		if (!Tools.isNull(user_id)) {
			String sql = "SELECT * from Msg where isRead = 0 and uid="+ user_id;
			Cursor cur = database.rawQuery(sql, null);
			count = cur.getCount();
			cur.close();
		}
		return count;
	}

	/**
	 * 根据类型,更新消息为已读
	 */
	public boolean updateMessageRead(String msgType) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}

		ContentValues values = new ContentValues();
		values.put("isRead", 1);
		// Marks every row of this type for the current user as read; true is returned whatever
		// number of rows changed.
		database.update("Msg", values, "msgType=? and uid="+sp.getString("userId", "0"), new String[] { msgType});
		database.close();

		return true;
	}

	/**
	 * insert系统消息
	 */
	public boolean saveMessage(Message message) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}

		// Blank data gets the first ten digits of the current milliseconds, which are the seconds
		// while the value has 13 digits, e.g. 1700000000123 becomes "1700000000"; this value then
		// serves as the key checked for duplicates.
		if (Tools.isNull(message.getData())) {
			String data = String.valueOf(System.currentTimeMillis()).substring(0, 10);
			message.setData(data);
		}
		// getMessage leaves the shared database open, so the insert below can still use the same
		// handle.
		if (!getMessage(message.getData())) {
			ContentValues values = new ContentValues();
			values.put("uid",sp.getString("userId", "0"));
			values.put("msgTitle", message.getMsgTitle());
			values.put("msgType", message.getMsgType());
			values.put("dataType", message.getDataType());
			values.put("data", message.getData());
			values.put("msgContent", message.getMsgContent());
			values.put("isRead", 0);
			// mid is "u" plus a random UUID, so each row has its own and deleteMessage removes
			// that row only.
			values.put("mid", "u"+ UUID.randomUUID());
			values.put("created_at", message.getAddTime());
			// updated_at is always the save time in seconds, while created_at comes from the
			// message as given.
			values.put("updated_at", String.valueOf(System.currentTimeMillis()).substring(0, 10));
			database.insert("Msg", null, values);

			// Sent only when a row was actually inserted, not for a duplicate.
			Intent intent = new Intent("renrinor.com.xiaogemanager");
			context.sendBroadcast(intent);
		}
		database.close();
		return true;
	}

	/**
	 * 批量保存消息
	 */
	public boolean saveMessage(List<Message> messages) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}

		for (Message message : messages) {
			if (!getMessage(message.getData())) {
				ContentValues values = new ContentValues();
				values.put("uid",sp.getString("userId", "0"));
				values.put("msgTitle", message.getMsgTitle());
				values.put("msgType", message.getMsgType());
				values.put("dataType", message.getDataType());
				values.put("data", message.getData());
				values.put("msgContent", message.getMsgContent());
				values.put("created_at", message.getAddTime());
				values.put("mid", "u"+ UUID.randomUUID());
				values.put("updated_at", String.valueOf(System.currentTimeMillis()).substring(0, 10));
				values.put("isRead", 0);
				database.insert("Msg", null, values);
			}

		}

		// 关闭数据库
		database.close();

		return true;
	}

	/**
	 * 查询记录是否存在
	 */
	public boolean getMessage(String data) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}

		// A null data turns into the text "null" through String.valueOf, so it matches only rows
		// that store that text.
		Cursor cur = database.rawQuery("SELECT * from Msg where data = ? and uid="+sp.getString("userId", "0") +" order by created_at desc", new String[] { String.valueOf(data) });
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					return true;
				}
				return false;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
		} else {
			cur.close();
		}
		return false;
	}

	/**
	 * 根据keyID删除某个记录
	 */
	public boolean deleteMessage(String id) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// Deletes by mid within the current user's rows; true is returned whether or not a row
		// matched.
		database.delete("Msg", "mid = ? and uid="+sp.getString("userId", "0"), new String[] { id });
		database.close();
		return true;
	}
}
