// Stand-in for the cocos2d-x plugin framework: it keeps the context and the GL view that plugins run on.
package org.cocos2dx.plugin;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class PluginWrapper {
	private static Context context;
	private static GLSurfaceView glSurfaceView;

	/**
	 * Only keeps the context; the framework's init also makes a main-thread handler.
	 */
	public static void init(Context context) {
		PluginWrapper.context = context;
	}

	public static void setGLSurfaceView(GLSurfaceView view) {
		glSurfaceView = view;
	}
}
