/*
 * Holds one service line as plain strings: its count, unit price and total, plus service
 * identifiers and names. It is Serializable, so it can be passed whole through Java serialization.
 */
package norrorel.help.customer.entity;

import java.io.Serializable;

//服务列表
public class WashProduct implements Serializable{
	
	//数量
	private String count;
	//单位价格
	private String dProductPrice;
	//总价
	private String sumPrice;
	
	//服务名称
	private String dProductName;
	//服务图片
	private String dProductImage;
	//服务列表Id
	private String drycleanId;
	//服务Id
	private String dProductId;
	//服务类型Id
	private String dClassId;
	//服务类型名称
	private String drycleanName;
	
	public String getdProductName() {
		return dProductName;
	}
	public void setdProductName(String dProductName) {
		this.dProductName = dProductName;
	}
	/**
	 * count is text, so any arithmetic on it needs parsing by the caller.
	 */
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	/**
	 * getPrice and setPrice read and write the dProductPrice field under a name that differs from
	 * the field's.
	 */
	public String getPrice() {
		return dProductPrice;
	}
	public void setPrice(String dProductPrice) {
		this.dProductPrice = dProductPrice;
	}
	/**
	 * sumPrice is stored as given and not computed from count and price, so callers must keep it
	 * consistent.
	 */
	public String getSumPrice() {
		return sumPrice;
	}
	public void setSumPrice(String sumPrice) {
		this.sumPrice = sumPrice;
	}
	public String getdProductImage() {
		return dProductImage;
	}
	public void setdProductImage(String dProductImage) {
		this.dProductImage = dProductImage;
	}
	public String getDrycleanId() {
		return drycleanId;
	}
	public void setDrycleanId(String drycleanId) {
		this.drycleanId = drycleanId;
	}
	public String getdProductId() {
		return dProductId;
	}
	public void setdProductId(String dProductId) {
		this.dProductId = dProductId;
	}
	public String getdClassId() {
		return dClassId;
	}
	public void setdClassId(String dClassId) {
		this.dClassId = dClassId;
	}
	public String getDrycleanName() {
		return drycleanName;
	}
	public void setDrycleanName(String drycleanName) {
		this.drycleanName = drycleanName;
	}
	
}
