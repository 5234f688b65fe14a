/*
 * Keeps a per-user shopping cart in the "cart" table of a SQLite database that DBManager opens,
 * and scopes most reads and writes by the "userId" and "communityId" values in the "userInfo"
 * preferences. Each method that touches the table first reopens the shared static handle if it is
 * null or closed, so callers need no setup call. Many write methods close the handle when done.
 * The lookup helpers leave it open so the caller's following update or insert can use it. A
 * missing "userId" falls back to "0", the uid of the not-logged-in cart that copyCarFromUid merges
 * into the logged-in one.
 */
package norrorel.help.customer.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import norrorel.help.customer.entity.Product;

public class ShopCarDB {
	private DBManager dBManager;
	/**
	 * Static, so one handle is shared by every ShopCarDB instance, and a close in any method
	 * closes it for all of them.
	 */
	private static SQLiteDatabase database;
	/**
	 * Read again on every call, so a new "userId" or "communityId" takes effect on the next query
	 * without recreating this object.
	 */
	private SharedPreferences sp;
	private Context context;

	public ShopCarDB(Context context) {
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
		if (database != null) {
			database.close();
		}
	}
	
	/**
	 * 查询出用户的服务号商品
	 * 
	 * @param uid
	 * @return List<Product>
	 */
	public List<Product> getAllProductByUid(String uid) {
		// Reopened lazily because other methods close the handle after writing.
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// The uid comes from the argument rather than the preferences, so copyCarFromUid can read
		// the guest cart with "0"; the community still comes from the preferences.
		Cursor cur = database.rawQuery("SELECT * from cart where uid=? and community_id=?",
				new String[] { uid, sp.getString("communityId", "0") });
		if (cur != null) {
			try {
				// When no row matches, an empty list is returned, not null; null is returned only
				// after an exception.
				List<Product> list = new ArrayList<Product>(cur.getCount());
				if (cur.moveToFirst()) {
					do {
						int cid = cur.getInt(cur.getColumnIndex("cid"));
						int userId = cur.getInt(cur.getColumnIndex("uid"));
						int pid = cur.getInt(cur.getColumnIndex("pid"));// 加入到购物车的id
						int sid = cur.getInt(cur.getColumnIndex("sid"));// 商户id
						int count = cur.getInt(cur.getColumnIndex("num"));// 数量
						String product_name = cur.getString(cur.getColumnIndex("goods_name"));// 商品名称
						String shop_name = cur.getString(cur.getColumnIndex("shop_name"));// 商户名称
						String img = cur.getString(cur.getColumnIndex("img"));// 商品图片
						int category_id = cur.getInt(cur.getColumnIndex("category_id"));// 商品分类id
						String content = cur.getString(cur.getColumnIndex("product_content"));// 商品介绍
						double price = cur.getDouble(cur.getColumnIndex("price"));// 购买价格
						double disprice = cur.getDouble(cur.getColumnIndex("discount_price"));// 折扣价
						Product p = new Product();
						// Integer columns are rebuilt as strings and doubles go through
						// String.valueOf, e.g. cid 7 becomes "7" and a price of 12.5 becomes
						// "12.5".
						p.setCid(cid+"");
						p.setUserId(userId+"");
						p.setProductId(pid+"");
						p.setShopId(sid+"");
						p.setCount(count+"");
						p.setProductName(product_name);
						p.setShopName(shop_name);
						p.setImg(img);
						p.setPrice(String.valueOf(price));
						p.setDisPrice(String.valueOf(disprice));
						p.setCategoryId(category_id+"");
						p.setContent(content);
						list.add(p);
					} while (cur.moveToNext());
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Only the cursor is closed here; the database stays open so copyCarFromUid can
				// keep writing with it.
				cur.close();
			}
		}else{
			cur.close();
		}
		return null;
	}

	/**
	 * 查询出用户的单个服务号所有商品
	 * 
	 * @param shopId
	 * @return List<Product>
	 */
	public List<Product> getAllProduct(String shopId) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// Maps rows the same way as getAllProductByUid, but the uid comes from the preferences and
		// rows are limited to one shop.
		Cursor cur = database.rawQuery("SELECT * from cart where uid=? and sid=? and community_id=?",
				new String[] { sp.getString("userId", "0"), shopId, sp.getString("communityId", "0") });
		if (cur != null) {
			try {
				List<Product> list = new ArrayList<Product>(cur.getCount());
				if (cur.moveToFirst()) {
					do {
						int cid = cur.getInt(cur.getColumnIndex("cid"));
						int uid = cur.getInt(cur.getColumnIndex("uid"));
						int pid = cur.getInt(cur.getColumnIndex("pid"));
						int sid = cur.getInt(cur.getColumnIndex("sid"));
						int count = cur.getInt(cur.getColumnIndex("num"));
						String product_name = cur.getString(cur.getColumnIndex("goods_name"));
						String shop_name = cur.getString(cur.getColumnIndex("shop_name"));
						String img = cur.getString(cur.getColumnIndex("img"));
						int category_id = cur.getInt(cur.getColumnIndex("category_id"));
						String content = cur.getString(cur.getColumnIndex("product_content"));// 商品介绍
						double price = cur.getDouble(cur.getColumnIndex("price"));
						double disprice = cur.getDouble(cur.getColumnIndex("discount_price"));
						Product p = new Product();
						p.setCid(cid + "");
						p.setUserId(uid + "");
						p.setProductId(pid + "");
						p.setShopId(sid + "");
						p.setCount(count + "");
						p.setProductName(product_name);
						p.setShopName(shop_name);
						p.setImg(img);
						p.setPrice(String.valueOf(price));
						p.setDisPrice(String.valueOf(disprice));
						p.setCategoryId(category_id + "");
						p.setContent(content);
						list.add(p);
					} while (cur.moveToNext());
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Unlike getAllProductByUid, this also closes the shared handle, so the next call
				// reopens it.
				database.close();
				cur.close();
			}
		}else{
			database.close();
			cur.close();
		}
		return null;
	}
	
	/**
	 * 根据商品id查询出商品
	 * @param productId
	 * @return Product
	 */
	public Product getProductByProductId(String productId) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		Cursor cur = database.rawQuery("SELECT * from cart where uid=? and pid=? and community_id=?",
				new String[] { sp.getString("userId", "0"), productId, sp.getString("communityId", "0") });
		if (cur != null) {
			try {
				// Created before reading, so when no row matches the caller gets a Product on
				// which no setter was called rather than null. If several rows match, the loop
				// overwrites it and the last row wins.
				Product product = new Product();
				if (cur.moveToFirst()) {
					do {
						int cid = cur.getInt(cur.getColumnIndex("cid"));
						int uid = cur.getInt(cur.getColumnIndex("uid"));
						int pid = cur.getInt(cur.getColumnIndex("pid"));
						int sid = cur.getInt(cur.getColumnIndex("sid"));
						int count = cur.getInt(cur.getColumnIndex("num"));
						String product_name = cur.getString(cur.getColumnIndex("goods_name"));
						String shop_name = cur.getString(cur.getColumnIndex("shop_name"));
						String img = cur.getString(cur.getColumnIndex("img"));
						double price = cur.getDouble(cur.getColumnIndex("price"));
						double disprice = cur.getDouble(cur.getColumnIndex("discount_price"));
						int category_id = cur.getInt(cur.getColumnIndex("category_id"));
						String content = cur.getString(cur.getColumnIndex("product_content"));// 商品介绍
						product.setCid(cid+"");
						product.setUserId(uid+"");
						product.setProductId(pid+"");
						product.setShopId(sid+"");
						product.setCount(count+"");
						product.setProductName(product_name);
						product.setShopName(shop_name);
						product.setImg(img);
						product.setPrice(String.valueOf(price));
						product.setDisPrice(String.valueOf(disprice));
						product.setCategoryId(category_id+"");
						product.setContent(content);
					} while (cur.moveToNext());
				}
				return product;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The database is left open because saveProduct, delProductCount and
				// copyCarFromUid update the table right after this call.
				cur.close();
			}
		}else{
			cur.close();
		}
		return null;
	}
	
	/**
	 * 根据商品id查询出这个商品是否存在
	 * @param productId
	 * @return boolean
	 */
	public boolean getProductByPID(String productId) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		Cursor cur = database.rawQuery("SELECT * from cart where uid=? and pid=? and community_id=?",
				new String[] { sp.getString("userId", "0"), productId, sp.getString("communityId", "0") });
		// True when at least one row exists for this user, product and community; only the
		// cursor's row count is used.
		return cur.getCount() == 0 ? false:true;
	}
	
	/**
	 * 根据商户id查询出这个商户在数据库中是否存在
	 * @param sid
	 * @return boolean
	 */
	public boolean isShopExist(String sid) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		Cursor cur = database.rawQuery("SELECT * from cart where uid=? and sid=? and community_id=?",
				new String[] { sp.getString("userId", "0"), sid, sp.getString("communityId", "0") });
		// Same check as getProductByPID, keyed by shop id instead of product id.
		return cur.getCount() == 0 ? false:true;
	}

	/**
	 * 将未登录的购物车回收到已登录的
	 * @return boolean
	 */
	public boolean copyCarFromUid() {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// Reads only the guest rows (uid "0") that belong to the current community.
		List<Product> products = getAllProductByUid("0");
		for (int i = 0; i < products.size(); i++) {
			Product p = products.get(i);
			ContentValues values = new ContentValues();
			// Each guest row is written under the logged-in "userId" and the current
			// "communityId"; cid is not put into values.
			values.put("uid", sp.getString("userId", "0"));
			values.put("pid", p.getProductId());
			values.put("goods_name", p.getProductName());
			values.put("sid", p.getShopId());
			values.put("shop_name", p.getShopName());
			values.put("num", p.getCount());
			values.put("price", p.getPrice());
			values.put("img", p.getImg());
			values.put("discount_price", p.getDisPrice());
			values.put("category_id", p.getCategoryId());
			values.put("product_content", p.getContent());
			values.put("community_id", sp.getString("communityId", "0"));
			// When the logged-in cart already holds the same pid, the counts are added on that row.
			if (getProductByPID(p.getProductId())) {
				// The stored num becomes the sum, e.g. 2 in the guest cart plus 3 already in the
				// user's cart gives 5; the other columns in values also overwrite that row.
				values.put("num", Integer.parseInt(p.getCount()) + Integer.parseInt(getProductByProductId(p.getProductId()).getCount()));
				database.update("cart", values, "pid=? and uid=? and community_id=?",
						new String[] { p.getProductId(), sp.getString("userId", "0"), sp.getString("communityId", "0") });
			} else {
				database.insert("cart", null, values);
			}
		}
		// 删除未登录用户(uid=0)的购物车记录
		deleteAlls("0");
		// deleteAlls leaves the handle open, so it is closed here after the guest rows have been
		// removed from every community.
		database.close();
		return true;
	}

	/**
	 * 保存商品到购物车
	 * @return boolean
	 */
	public boolean saveProduct(Product p) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// getProductByPID runs on the same shared handle opened above. When the preferences hold
		// no userId, this writes into the guest cart under uid "0".
		if (!getProductByPID(p.getProductId())) {// 当这个商品在购物车里不存在时
			ContentValues values = new ContentValues();
			values.put("uid", sp.getString("userId", "0"));
			values.put("pid", p.getProductId());
			values.put("goods_name", p.getProductName());
			values.put("sid", p.getShopId());
			values.put("shop_name", p.getShopName());
			values.put("num", p.getCount());
			values.put("price", p.getPrice());
			values.put("img", p.getImg());
			values.put("discount_price", p.getDisPrice());
			values.put("category_id", p.getCategoryId());
			values.put("product_content", p.getContent());
			values.put("community_id", sp.getString("communityId", "0"));
			database.insert("cart", null, values);
		} else {// 购物车里已存在相同的服务号商品时
			Product product = getProductByProductId(p.getProductId());
			ContentValues values = new ContentValues();
			// For example, adding 1 to a stored 2 gives 3; values holds only num, so the stored
			// name, price and other columns are kept.
			values.put("num", Integer.parseInt(p.getCount()) + Integer.parseInt(product.getCount()));
			// Only this user's row in this community is set to the new num.
			database.update("cart", values, "pid=? and uid=? and community_id=?",
					new String[] { p.getProductId(), sp.getString("userId", "0"), sp.getString("communityId", "0") });
		}
		// Closes the shared handle, so the next call reopens it.
		database.close();
		return true;
	}
	
	/**
	 * 计算购物车里商户数量
	 * @return int
	 */
	public int getShopCount(){
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// Grouping by sid yields one row per shop, so the cursor's row count is the number of
		// distinct shops, not the count(*) value; e.g. rows from shops 4, 4 and 9 give 2.
		Cursor cur = database.rawQuery("select count(*) from cart where uid =? and community_id=? group by sid",
				new String[] { sp.getString("userId", "0"), sp.getString("communityId", "0") });
		if(cur != null){
			return cur.getCount();
		}
		return 0;
	}

	/**
	 * Subtracts p's count from the stored count of the same product. It removes the row when the
	 * result is exactly zero and otherwise writes the new num.
	 */
	public boolean delProductCount(Product p) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		Product product = getProductByProductId(p.getProductId());// 数据库存的商品数
		ContentValues values = new ContentValues();
		// For example, stored 3 minus 1 gives 2, which is written back, while stored 1 minus 1
		// gives 0, which deletes the row.
		int num = Integer.parseInt(product.getCount()) - Integer.parseInt(p.getCount());// 数据库商品数-购车车需删除数
		if (num == 0) {// 购物车内为1时并点击减时
			// deleteProductByPID closes the handle itself, which is why only the update branch
			// closes it below.
			deleteProductByPID(p.getProductId());// 删除
		} else {// 购物车商品数量大于1时
			values.put("num", num);
			database.update("cart", values, "pid=? and uid=? and community_id=?",
					new String[] { p.getProductId(), sp.getString("userId", "0"), sp.getString("communityId", "0") });
			database.close();
		}
		return true;
	}
	
	/**
	 *  删除购物车里的商品
	 */
	public boolean deleteProductByPID(String pid){
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// Like the updates in saveProduct and delProductCount, this delete is limited to the
		// current user and community.
		database.delete("cart", "pid = ? and uid=? and community_id=?",
				new String[] { pid, sp.getString("userId", "0"), sp.getString("communityId", "0") });
		database.close();
		return true;
	}

	/**
	 * 删除购物车里的这个商户的所有商品
	 * @return boolean
	 */
	public boolean deleteAll(String shopId) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// Scoped like getAllProduct: the current user and community, one shop.
		database.delete("cart", "uid=? and sid=? and community_id=?",
				new String[] { sp.getString("userId", "0"), shopId, sp.getString("communityId", "0") });
		database.close();
		return true;
	}

	/**
	 * 删除购物车里的所有商品
	 * @return boolean
	 */
	public boolean deleteAlls(String uid) {
		if (database == null || !database.isOpen()) {
			openDataBase();
		}
		// Filters by uid alone, so the given user's rows are removed from every community; the
		// handle is left open for copyCarFromUid to close.
		database.delete("cart", "uid=?", new String[] { uid });
		return true;
	}
	
	/**
	 * 删除数据库
	 */
	public void deleteDataBase(Context context){
		// Deletes "area.db" through the given Context rather than through the shared handle, and
		// the static database field is left as it is.
		context.deleteDatabase("area.db");
	}
}
