package renrinor.com.sliderlibrary;

/**
 * Settings of the swipe-back panel, built with {@link Builder}.
 */
public class SlidrConfig {
	private SlidrPosition position = SlidrPosition.LEFT;
	private float sensitivity = 1f;
	private float scrimStartAlpha = .8f;
	private float scrimEndAlpha = 0f;
	private float velocityThreshold = 5f;
	private float distanceThreshold = .25f;
	private boolean edgeOnly = false;
	private float edgeSize = .18f;
	private float touchSize = 16f;

	private SlidrConfig() {
	}

	/** Higher is more eager: the drag starts after touchSize / sensitivity dp. */
	public float getSensitivity() {
		return sensitivity;
	}

	public float getScrimStartAlpha() {
		return scrimStartAlpha;
	}

	public float getScrimEndAlpha() {
		return scrimEndAlpha;
	}

	/** Fling speed (px/s) that closes the screen whatever the distance. */
	public float getVelocityThreshold() {
		return velocityThreshold;
	}

	/** Fraction of the width past which a release closes the screen. */
	public float getDistanceThreshold() {
		return distanceThreshold;
	}

	public boolean isEdgeOnly() {
		return edgeOnly;
	}

	/** Fraction of the width, from the edge, where a drag may start when edge-only. */
	public float getEdgeSize() {
		return edgeSize;
	}

	/** Finger travel (dp) before a drag starts. */
	public float getTouchSize() {
		return touchSize;
	}

	public static class Builder {
		private final SlidrConfig config = new SlidrConfig();

		public Builder position(SlidrPosition position) {
			config.position = position;
			return this;
		}

		public Builder sensitivity(float sensitivity) {
			config.sensitivity = sensitivity;
			return this;
		}

		public Builder scrimStartAlpha(float alpha) {
			config.scrimStartAlpha = alpha;
			return this;
		}

		public Builder scrimEndAlpha(float alpha) {
			config.scrimEndAlpha = alpha;
			return this;
		}

		public Builder velocityThreshold(float threshold) {
			config.velocityThreshold = threshold;
			return this;
		}

		public Builder distanceThreshold(float threshold) {
			config.distanceThreshold = threshold;
			return this;
		}

		public Builder edge(boolean edgeOnly) {
			config.edgeOnly = edgeOnly;
			return this;
		}

		public Builder edgeSize(float edgeSize) {
			config.edgeSize = edgeSize;
			return this;
		}

		public Builder touchSize(float size) {
			config.touchSize = size;
			return this;
		}

		public SlidrConfig build() {
			return config;
		}
	}
}
