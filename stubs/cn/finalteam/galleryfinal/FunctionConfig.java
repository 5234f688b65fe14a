// Stand-in for GalleryFinal's function settings: how many photos, which are already chosen. Editing,
// camera, preview, rotate and crop are GalleryFinal screens this stand-in does not have; those setters do nothing.
package cn.finalteam.galleryfinal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cn.finalteam.galleryfinal.model.PhotoInfo;

public class FunctionConfig {
	private int maxSize = 9;
	private List<PhotoInfo> selected = new ArrayList<PhotoInfo>();

	private FunctionConfig() {
	}

	/** Most photos a multiple pick may return, already-chosen ones included. */
	public int getMaxSize() {
		return maxSize;
	}

	/** Photos chosen before; a multiple pick returns them first. */
	public List<PhotoInfo> getSelected() {
		return selected;
	}

	public static class Builder {
		private final FunctionConfig config = new FunctionConfig();

		public Builder setMutiSelectMaxSize(int maxSize) {
			config.maxSize = maxSize;
			return this;
		}

		public Builder setSelected(Collection<PhotoInfo> selected) {
			config.selected = new ArrayList<PhotoInfo>(selected);
			return this;
		}

		public Builder setEnableEdit(boolean enable) {
			return this;
		}

		public Builder setEnableCamera(boolean enable) {
			return this;
		}

		public Builder setEnablePreview(boolean enable) {
			return this;
		}

		public Builder setEnableRotate(boolean enable) {
			return this;
		}

		public Builder setRotateReplaceSource(boolean replace) {
			return this;
		}

		public Builder setEnableCrop(boolean enable) {
			return this;
		}

		public Builder setCropSquare(boolean square) {
			return this;
		}

		public Builder setCropReplaceSource(boolean replace) {
			return this;
		}

		public FunctionConfig build() {
			return config;
		}
	}
}
