/*
 * Sets up a view that draws with OpenGL ES 2.0 and hands its work to static AsuraLib calls. The
 * constructor picks the surface format, then installs a context factory that asks for a client
 * version 2 context and a config chooser that ranks the matching configs, and sets the renderer
 * last. On the GL thread the renderer passes surface creation, size changes and each frame to
 * AsuraLib, and finishes the main activity when a frame step returns false. The context factory
 * tells AsuraLib the surface is gone after deleting the context. Before API 11, pause and resume
 * work by hiding the view and showing it again when focus returns.
 */
package com.velsatia.asura;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Build;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class AsuraView extends GLSurfaceView
{
	private static final boolean bDEBUG = false;

	public AsuraView(Context xContext)
	{
		// Defaults: an opaque surface with no alpha bits, a 16-bit depth buffer and no stencil
		// buffer.
		this(xContext, false, 16, 0);
	}

	public AsuraView(Context xContext, boolean bTranslucent, int iDepth, int iStencil)
	{
		super(xContext);
		init(bTranslucent, iDepth, iStencil);
	}

	private void init(boolean bTranslucent, int iDepth, int iStencil)
	{
		if(Build.VERSION.SDK_INT >= 11)
		{
			// Asks GLSurfaceView to keep the EGL context across pause, so GL objects may survive
			// onPause instead of being rebuilt.
			setPreserveEGLContextOnPause(true);
		}

		if (bTranslucent)
		{
			// A translucent surface format lets the alpha channel requested below show what lies
			// behind the view.
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		// The context factory and the config chooser must both be set before setRenderer, because
		// GLSurfaceView throws if they are set afterwards.
		setEGLContextFactory(new ContextFactory());

		// With translucency the chooser asks for 8 alpha bits, otherwise 0, next to 8 bits each of
		// red, green and blue.
		int iAlphaChannel = bTranslucent ? 8 : 0;
		setEGLConfigChooser( new ConfigChooser(8, 8, 8, iAlphaChannel, iDepth, iStencil));
		setRenderer(new Renderer());
	}

	@Override
	public void onPause()
	{
		//
		// Before API 11 the view is hidden instead of paused; it is shown again when focus returns.
		//
		if(Build.VERSION.SDK_INT >= 11)
		{
			super.onPause();
		}
		else
		{
			setVisibility(GLSurfaceView.GONE);
		}
	}

	@Override
	public void onResume()
	{
		//
		// See comment in onPause().
		//
		if(Build.VERSION.SDK_INT >= 11)
		{
			// Before API 11 nothing happens here; onFocusChanged shows the view again instead.
			super.onResume();
		}
	}

	/**
	 * Takes one argument, so it does not override View's three-argument onFocusChanged and runs
	 * only when called directly; it undoes the GONE set by onPause before API 11.
	 */
	public void onFocusChanged(boolean bHasFocus)
	{
		//
		// See comment in onPause().
		//
		if(bHasFocus && getVisibility() == GLSurfaceView.GONE)
		{
			setVisibility(GLSurfaceView.VISIBLE);
		}
	}

	private static class ContextFactory implements GLSurfaceView.EGLContextFactory
	{
		/**
		 * Attribute key for the client API version, paired below with the value 2 to request an ES
		 * 2.0 context.
		 */
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		public EGLContext createContext(EGL10 xEgl, EGLDisplay xDisplay, EGLConfig xConfig)
		{
			// Errors still pending from earlier EGL calls are drained and logged first, so the
			// check after eglCreateContext reports only that call's errors.
			checkEglError("Before eglCreateContext", xEgl);
			int[] aiAttribList = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
			EGLContext xContext = xEgl.eglCreateContext(xDisplay, xConfig, EGL10.EGL_NO_CONTEXT, aiAttribList);
			checkEglError("After eglCreateContext", xEgl);
			return xContext;
		}

		public void destroyContext(EGL10 xEgl, EGLDisplay xDisplay, EGLContext xContext)
		{
			Asura.OutputToDebugger.info("Destroying OpenGL ES 2.0 context");

			// A failed destroy is only logged, and AsuraLib is still told below that the surface
			// is destroyed.
			if (!xEgl.eglDestroyContext(xDisplay, xContext))
			{
				Asura.OutputToDebugger.error("eglDestroyContext failed: " + GLU.gluErrorString(xEgl.eglGetError()));
			}

			AsuraLib.onSurfaceDestroyed();
		}
	}

	private static void checkEglError(String xPrompt, EGL10 xEgl)
	{
		int iError;
		// Each eglGetError call returns and clears one pending error, so the loop logs every error
		// until EGL_SUCCESS and returns at once if none is pending.
		while ((iError = xEgl.eglGetError()) != EGL10.EGL_SUCCESS)
		{
			Asura.OutputToDebugger.error(String.format("%s: EGL error: 0x%x", xPrompt, iError));
		}
	}

	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		public ConfigChooser(int iRedSize, int iGreenSize, int iBlueSize, int iAlphaSize, int iDepthSize, int iStencilSize)
		{
			m_iRedSize = iRedSize;
			m_iGreenSize = iGreenSize;
			m_iBlueSize = iBlueSize;
			m_iAlphaSize = iAlphaSize;
			m_iDepthSize = iDepthSize;
			m_iStencilSize = iStencilSize;
		}

		/* This EGL config specification is used to specify 2.0 rendering.  Exact matching of the
		 * channel sizes is done in chooseConfig() below.
		 */
		private static int EGL_OPENGL_ES2_BIT = 4;

		public EGLConfig chooseConfig(EGL10 xEgl, EGLDisplay xDisplay)
		{
			// Get the number of minimally matching EGL configurations
			int[] aiNumConfig = new int[1];
			// EGL treats these sizes as minimums, so the spec asks for configs at least this
			// large, renderable by ES 2.0 and with no caveat (EGL_CONFIG_CAVEAT paired with
			// EGL_NONE), ended by the final EGL_NONE.
			int[] aiConfigSpec = new int[]{EGL10.EGL_RED_SIZE, m_iRedSize, EGL10.EGL_GREEN_SIZE, m_iGreenSize, EGL10.EGL_BLUE_SIZE, m_iBlueSize, EGL10.EGL_ALPHA_SIZE, m_iAlphaSize, EGL10.EGL_DEPTH_SIZE, m_iDepthSize, EGL10.EGL_STENCIL_SIZE, m_iStencilSize, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE, EGL10.EGL_NONE};

			// With a null array this first call only writes the number of matches into
			// aiNumConfig.
			xEgl.eglChooseConfig(xDisplay, aiConfigSpec, null, 0, aiNumConfig);

			int iNumConfig = aiNumConfig[0];

			if (iNumConfig <= 0)
			{
				// A device with no ES 2.0 config meeting these minimums fails here instead of
				// getting a context.
				throw new IllegalArgumentException("No configs match configSpec");
			}

			// Get all matching config
			EGLConfig[] axConfig = new EGLConfig[iNumConfig];
			xEgl.eglChooseConfig(xDisplay, aiConfigSpec, axConfig, iNumConfig, aiNumConfig);
			EGLConfig xConfig = chooseConfig(xEgl, xDisplay, axConfig);

			return xConfig;
		}

		public EGLConfig chooseConfig(EGL10 xEgl, EGLDisplay xDisplay, EGLConfig[] xConfigs)
		{
			// The fallback is the first config, but the loop always replaces it on the first pass,
			// since any depth, even the default 0, is greater than the initial -1.
			EGLConfig xClosestConfig = xConfigs[0];

			int iClosestDepth = -1;
			boolean bExactRGBMatches = false;
			boolean bExactAlphaMatches = false;

			for (EGLConfig xConfig : xConfigs)
			{
				int iRed = findConfigAttrib(xEgl, xDisplay, xConfig, EGL10.EGL_RED_SIZE, 0);
				int iGreen = findConfigAttrib(xEgl, xDisplay, xConfig, EGL10.EGL_GREEN_SIZE, 0);
				int iBlue = findConfigAttrib(xEgl, xDisplay, xConfig, EGL10.EGL_BLUE_SIZE, 0);
				int iAlpha = findConfigAttrib(xEgl, xDisplay, xConfig, EGL10.EGL_ALPHA_SIZE, 0);
				int iDepth = findConfigAttrib(xEgl, xDisplay, xConfig, EGL10.EGL_DEPTH_SIZE, 0);

				// Ranking order: an exact RGB match comes first, then greater depth, then an exact
				// alpha match at equal depth.
				boolean bMatchDepth = iDepth > iClosestDepth;

				boolean bRGBMatch = (iRed == m_iRedSize) && (iGreen == m_iGreenSize) && (iBlue == m_iBlueSize);
				boolean bAlphaMatch = (iAlpha == m_iAlphaSize);

				// Example with 8/8/8 and alpha 0 requested: A (5/6/5, depth 24) is taken first; B
				// (8/8/8, depth 16, alpha 8) replaces it because its RGB matches; C (8/8/8, depth
				// 16, alpha 0) replaces B, because its depth is equal and its alpha matches.
				if ((bRGBMatch && !bExactRGBMatches) || (bRGBMatch == bExactRGBMatches && bMatchDepth) || (bRGBMatch == bExactRGBMatches && iDepth == iClosestDepth && bAlphaMatch && !bExactAlphaMatches))
				{
					xClosestConfig = xConfig;
					bExactRGBMatches = bRGBMatch;
					bExactAlphaMatches = bAlphaMatch;
					iClosestDepth = iDepth;
				}
			}

			return xClosestConfig;
		}

		private int findConfigAttrib(EGL10 xEgl, EGLDisplay xDisplay, EGLConfig xConfig, int iAttribute, int iDefaultValue)
		{
			// Reuses the one-element m_aiValues buffer, so each value is read before the next
			// query overwrites it.
			int[] aiValue = m_aiValues;

			// A failed query yields the default, which is 0 in every call here.
			return xEgl.eglGetConfigAttrib(xDisplay, xConfig, iAttribute, aiValue) ? aiValue[0] : iDefaultValue;
		}

		private void printConfigs(EGL10 xEgl, EGLDisplay xDisplay, EGLConfig[] xConfigs)
		{
			int iNumConfigs = xConfigs.length;
			Asura.OutputToDebugger.info((String.format("%d configurations", iNumConfigs)));

			for (int i = 0; i < iNumConfigs; i++)
			{
				Asura.OutputToDebugger.info((String.format("Configuration %d:\n", i)));
				printConfig(xEgl, xDisplay, xConfigs[i]);
			}
		}

		private void printConfig(EGL10 xEgl, EGLDisplay xDisplay, EGLConfig xConfig)
		{
			// Each attribute must sit at the same index as its name in aszNames, because both
			// arrays are read with the same index.
			int[] aiAttributes = {
					EGL10.EGL_BUFFER_SIZE,
					EGL10.EGL_ALPHA_SIZE,
					EGL10.EGL_BLUE_SIZE,
					EGL10.EGL_GREEN_SIZE,
					EGL10.EGL_RED_SIZE,
					EGL10.EGL_DEPTH_SIZE,
					EGL10.EGL_STENCIL_SIZE,
					EGL10.EGL_CONFIG_CAVEAT,
					EGL10.EGL_CONFIG_ID,
					EGL10.EGL_LEVEL,
					EGL10.EGL_MAX_PBUFFER_HEIGHT,
					EGL10.EGL_MAX_PBUFFER_PIXELS,
					EGL10.EGL_MAX_PBUFFER_WIDTH,
					EGL10.EGL_NATIVE_RENDERABLE,
					EGL10.EGL_NATIVE_VISUAL_ID,
					EGL10.EGL_NATIVE_VISUAL_TYPE,
					0x3030, // EGL_PRESERVED_RESOURCES
					EGL10.EGL_SAMPLES,
					EGL10.EGL_SAMPLE_BUFFERS,
					EGL10.EGL_SURFACE_TYPE,
					EGL10.EGL_TRANSPARENT_TYPE,
					EGL10.EGL_TRANSPARENT_RED_VALUE,
					EGL10.EGL_TRANSPARENT_GREEN_VALUE,
					EGL10.EGL_TRANSPARENT_BLUE_VALUE,
					0x3039, // EGL_BIND_TO_TEXTURE_RGB
					0x303A, // EGL_BIND_TO_TEXTURE_RGBA
					0x303B, // EGL_MIN_SWAP_INTERVAL
					0x303C, // EGL_MAX_SWAP_INTERVAL
					EGL10.EGL_LUMINANCE_SIZE,
					EGL10.EGL_ALPHA_MASK_SIZE,
					EGL10.EGL_COLOR_BUFFER_TYPE,
					EGL10.EGL_RENDERABLE_TYPE,
					0x3042 // EGL_CONFORMANT
					};

			String[] aszNames = {
					"EGL_BUFFER_SIZE",
					"EGL_ALPHA_SIZE",
					"EGL_BLUE_SIZE",
					"EGL_GREEN_SIZE",
					"EGL_RED_SIZE",
					"EGL_DEPTH_SIZE",
					"EGL_STENCIL_SIZE",
					"EGL_CONFIG_CAVEAT",
					"EGL_CONFIG_ID",
					"EGL_LEVEL",
					"EGL_MAX_PBUFFER_HEIGHT",
					"EGL_MAX_PBUFFER_PIXELS",
					"EGL_MAX_PBUFFER_WIDTH",
					"EGL_NATIVE_RENDERABLE",
					"EGL_NATIVE_VISUAL_ID",
					"EGL_NATIVE_VISUAL_TYPE",
					"EGL_PRESERVED_RESOURCES",
					"EGL_SAMPLES",
					"EGL_SAMPLE_BUFFERS",
					"EGL_SURFACE_TYPE",
					"EGL_TRANSPARENT_TYPE",
					"EGL_TRANSPARENT_RED_VALUE",
					"EGL_TRANSPARENT_GREEN_VALUE",
					"EGL_TRANSPARENT_BLUE_VALUE",
					"EGL_BIND_TO_TEXTURE_RGB",
					"EGL_BIND_TO_TEXTURE_RGBA",
					"EGL_MIN_SWAP_INTERVAL",
					"EGL_MAX_SWAP_INTERVAL",
					"EGL_LUMINANCE_SIZE",
					"EGL_ALPHA_MASK_SIZE",
					"EGL_COLOR_BUFFER_TYPE",
					"EGL_RENDERABLE_TYPE",
					"EGL_CONFORMANT"
					};

			int[] aiValue = new int[1];
			for (int i = 0; i < aiAttributes.length; i++)
			{
				int iAttribute = aiAttributes[i];
				String xName = aszNames[i];
				if (xEgl.eglGetConfigAttrib(xDisplay, xConfig, iAttribute, aiValue))
				{
					Asura.OutputToDebugger.info(String.format("  %s: %d\n", xName, aiValue[0]));
				}
				else
				{
					// Eat the error
					while (xEgl.eglGetError() != EGL10.EGL_SUCCESS)
					{
					}

				}
			}
		}

		protected int m_iRedSize;
		protected int m_iGreenSize;
		protected int m_iBlueSize;
		protected int m_iAlphaSize;
		protected int m_iDepthSize;
		protected int m_iStencilSize;
		private int[] m_aiValues = new int[1];
	}

	private static class Renderer implements GLSurfaceView.Renderer
	{
		public void onSurfaceChanged(GL10 xGL, int iWidth, int iHeight)
		{
			// Sets the current view port to the new size.
			xGL.glViewport(0, 0, iWidth, iHeight);

			// Runs after each surface creation and each size change, so AsuraLib.init can run more
			// than once with new dimensions.
			AsuraLib.init(iWidth, iHeight);
		}

		public void onSurfaceCreated(GL10 xGL, EGLConfig xEGLConfig)
		{
			// Runs on the GL thread, and runs again whenever the EGL context is lost and created
			// anew.
			AsuraLib.onSurfaceCreated();
		}

		public void onDrawFrame(GL10 xGL)
		{
			// Called once per frame, continuously by default; a false step ends the main activity.
			if (!AsuraLib.step())
			{
				Asura.getMainActivity().finish();
			}
		}
	}
}
