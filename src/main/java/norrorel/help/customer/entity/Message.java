package norrorel.help.customer.entity;

/**
 * 消息 (one row of table Msg). msgType "1" = system/account message, "2" = order message;
 * dataType "2" marks a red-packet link; data is the link target or order number.
 */
public class Message {

	private String dataId;
	private String msgTitle;
	private String msgType;
	private String dataType;
	private String data;
	private String msgContent;
	private String uid;
	// 记录key ("u" + a random UUID), used for delete
	private String mid;
	// created_at
	private String addTime;

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getMsgTitle() {
		return msgTitle;
	}

	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
}
