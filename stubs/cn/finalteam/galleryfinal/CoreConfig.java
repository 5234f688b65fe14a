// Stand-in for GalleryFinal's core settings: the context that opens the picker. The image loader, theme
// and animation flag serve GalleryFinal's own photo grid, which the system picker replaces.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.Context;

public class CoreConfig {
	private final Context context;

	private CoreConfig(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public static class Builder {
		private final CoreConfig config;

		public Builder(Context context, ImageLoader imageLoader, ThemeConfig theme) {
			config = new CoreConfig(context);
		}

		/** Each open call passes its own FunctionConfig, so this default is not kept. */
		public Builder setFunctionConfig(FunctionConfig functionConfig) {
			return this;
		}

		public Builder setPauseOnScrollListener(PauseOnScrollListener listener) {
			if (config.context instanceof Activity) {
				listener.activity = (Activity) config.context;
			}
			return this;
		}

		public Builder setNoAnimcation(boolean noAnimation) {
			return this;
		}

		public CoreConfig build() {
			return config;
		}
	}
}
