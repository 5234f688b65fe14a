// Stand-in for the Getui push SDK: no push service; it keeps what the app registers (alias, tags).
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();

	private String alias;
	private Tag[] tags = new Tag[0];

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}

	/** The user id the pushes are addressed to. */
	public boolean bindAlias(Context context, String alias) {
		this.alias = alias;
		return true;
	}

	/** Replaces the subscribed tags; 0 = success. */
	public int setTag(Context context, Tag[] tags) {
		this.tags = tags;
		return 0;
	}

	public String getAlias() {
		return alias;
	}

	public Tag[] getTags() {
		return tags;
	}
}
