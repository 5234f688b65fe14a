package norrorel.help.customer.entity;

import java.io.Serializable;

/**
 * 购物车商品 (one row of table cart). Every value is a String; callers parse count with
 * Integer.parseInt and price with Double.parseDouble.
 */
public class Product implements Serializable {

	// 购物车记录id
	private String cid;
	// 用户id ("0" before login)
	private String userId;
	// 商品id
	private String productId;
	// 商户id
	private String shopId;
	// 数量
	private String count;
	// 商品名称
	private String productName;
	// 商户名称
	private String shopName;
	// 商品图片
	private String img;
	// 价格
	private String price;
	// 特价
	private String disPrice;
	// 商品分类id
	private String categoryId;
	// 商品介绍
	private String content;

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDisPrice() {
		return disPrice;
	}

	public void setDisPrice(String disPrice) {
		this.disPrice = disPrice;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
