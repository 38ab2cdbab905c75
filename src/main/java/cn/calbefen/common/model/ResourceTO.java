/*
 * Resource description read from a checkUpdate answer; CheckUpdateThread compares its version with
 * the stored one and downloads url into a file called name.
 */
package cn.calbefen.common.model;

// 服务器上可更新的资源
public class ResourceTO {
	public enum ResourceType {
		Library(1);

		private final int type;

		ResourceType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	private int version;
	private String name;
	private String url;

	public int getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
