/*
 * Draws one textured quad with OpenGL ES. Each constructor copies a fixed four-vertex quad and its
 * indices into native-order direct buffers. loadResources uploads these to GL buffers, records a
 * vertex array object when GLES3 is available, takes a shader program from ShaderProgramManager
 * and a texture from TextureManager, both cached by key. Each draw picks the vertex-array path or
 * the plain-buffer path with the same GLES3 test used when building, so the right objects exist.
 * All GL work must run on the thread that owns the current GL context.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpriteOpenGLImpl implements Sprite {
	/**
	 * Also the TextureManager key; package-private, like the fields below, so SpriteTextOpenGLImpl
	 * can set them.
	 */
	String identifier;
	float alphaMultiplier;
	/**
	 * Starts true so the first draw uploads Projection even when the caller passes false.
	 */
	boolean projectionDirty;
	int blendFactorSource;
	int blendFactorDestination;
	boolean customBlendingEnabled;

	/**
	 * Thirty-six floats, four vertices of nine floats in the column order above; this gives a
	 * stride of 9 * 4 = 36 bytes, with colour at byte 12 and texture coordinates at byte 28.
	 */
	private static final float[] vertexData = {
			// X, Y, Z, R, G, B, A, U, V
			1f, -1f, 0f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f,
			0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 0f, 0f, -1f, -1f, 0f, 1f, 1f, 1f,
			1f, 0f, 1f, };

	/**
	 * Four indices drawn as GL_TRIANGLE_STRIP give two triangles covering the quad.
	 */
	private static final short[] indexData = { 1, 0, 2, 3, };
	private static int floatByteSize = 4;

	private ShaderProgram shaderProgram;
	Texture texture;
	private Context context;
	private IntBuffer vertexBufferIds;
	private FloatBuffer vertexBuffer;
	private IntBuffer indexBufferIds;
	private ShortBuffer indexBuffer;
	/**
	 * Set only by the file-name constructor; lets recreate() reload the texture from the asset.
	 */
	private String imageFile;
	private final float[] modelviewMatrix = new float[16];
	/**
	 * Allocated only when GLES3 is supported.
	 */
	private IntBuffer vertexArrayIds;

	/**
	 * Fills the CPU-side buffers only; it sets no identifier, blend defaults or GL objects, so a
	 * subclass must do that itself, as SpriteTextOpenGLImpl does.
	 */
	SpriteOpenGLImpl(Context context) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException("Invalid context specified for Sprite");
		}
		this.context = context;
		Matrix.setIdentityM(modelviewMatrix, 0);

		// 36 floats * 4 bytes = 144 bytes in native order, since GL reads the raw memory. Position
		// is reset to 0 so glBufferData reads from the start; the cast binds the call to
		// Buffer.position.
		vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * floatByteSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) vertexBuffer.put(vertexData)).position(0);

		// Two bytes per short, so 4 indices take 8 bytes.
		indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		((Buffer) indexBuffer.put(indexData)).position(0);
	}

	/**
	 * recycleImage reaches Texture only when no texture is cached under the identifier yet.
	 * imageFile stays null, so a later recreate() without arguments finds no image, logs a warning
	 * and keeps the current texture.
	 */
	public SpriteOpenGLImpl(Context context, String identifier, Bitmap imageData, HashMap<String, Object> shaderData, boolean recycleImage) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException("Invalid context specified for Sprite");
		}

		if (identifier == null || identifier.length() == 0) {
			throw new IllegalArgumentException("Invalid identifier specified for Sprite");
		}

		if (imageData == null) {
			throw new IllegalArgumentException("Trying to create sprite with invalid image data");
		}

		this.context = context;
		this.identifier = identifier;
		alphaMultiplier = 1f;
		projectionDirty = true;
		blendFactorSource = GLES20.GL_SRC_ALPHA;
		blendFactorDestination = GLES20.GL_ONE_MINUS_SRC_ALPHA;
		customBlendingEnabled = false;

		Matrix.setIdentityM(modelviewMatrix, 0);

		vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * floatByteSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) vertexBuffer.put(vertexData)).position(0);

		indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		((Buffer) indexBuffer.put(indexData)).position(0);

		loadResources(imageData, shaderData, recycleImage);
	}

	public SpriteOpenGLImpl(Context context, String identifier, String imageFileName, HashMap<String, Object> shaderData) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException("Invalid context specified for Sprite");
		}

		if (identifier == null || identifier.length() == 0) {
			throw new IllegalArgumentException("Invalid identifier specified for Sprite");
		}

		if (imageFileName == null || imageFileName.length() == 0) {
			throw new IllegalArgumentException("Invalid image file specified for Sprite");
		}

		this.context = context;
		this.identifier = identifier;
		alphaMultiplier = 1f;
		projectionDirty = true;
		blendFactorSource = GLES20.GL_SRC_ALPHA;
		blendFactorDestination = GLES20.GL_ONE_MINUS_SRC_ALPHA;
		customBlendingEnabled = false;

		Matrix.setIdentityM(modelviewMatrix, 0);

		vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * floatByteSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) vertexBuffer.put(vertexData)).position(0);

		indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		((Buffer) indexBuffer.put(indexData)).position(0);

		imageFile = imageFileName;
		loadResources(null, shaderData, false);
	}
	
	//------------------------------------Custom blending property accessors------------------------------------------------
	public boolean isCustomBlendingEnabled() {
		return customBlendingEnabled;
	}

	@Override
	public void setEnableCustomBlending(boolean enableCustomBlending) {
		customBlendingEnabled = enableCustomBlending;
	}

	public int getBlendFactorSource() {
		return blendFactorSource;
	}

	@Override
	public void setBlendFactorSource(int blendFactorSource) {
		this.blendFactorSource = blendFactorSource;
	}

	public int getBlendFactorDestination() {
		return blendFactorDestination;
	}

	@Override
	public void setBlendFactorDestination(int blendFactorDestination) {
		this.blendFactorDestination = blendFactorDestination;

	}
	//-----------------------------------------------------------------------------------------------------------------------

	//---------------Recreate buffers------------------------------------------------------------
	@Override
	public void recreate() {
		loadResources((Bitmap) null, (HashMap<String, Object>) null, false);
	}

	@Override
	public void recreate(Bitmap imageData, HashMap<String, Object> shaderData, boolean recycleImage) {
		loadResources(imageData, shaderData, recycleImage);
	}

	/**
	 * The vertex and index buffers must exist before the vertex array object, because
	 * generateVertexArrayObject binds their ids. A bitmap takes priority over imageFile.
	 */
	private void loadResources(Bitmap imageData, HashMap<String, Object> shaderData, boolean recycleImage) {
		generateVertexBuffer();
		generateIndexBuffer();
		generateVertexArrayObject();
		
		loadShaderProgram(shaderData);

		if (imageData != null) {
			loadTextureFromBitmap(identifier, imageData, recycleImage);
		} else if (imageFile != null) {
			loadTextureFromAsset(identifier, imageFile);
		} else {
			OffersLog.w("OffersSprite", "No assets with which to recreate sprite");
		}
	}
	//--------------------------------------------------------------------------------------------

	@Override
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Only buffers and the vertex array object are released; the texture and shader program stay
	 * in their managers.
	 */
	@Override
	public void shutdown() {
		deleteBuffers();
		deleteVertexArrayObject();
	}

	@Override
	public void setPosition(PointF position) {
		// Unimplemented
	}

	@Override
	public void setFrame(RectF frame) {
		// Unimplemented

	}

	@Override
	public void setMatrix(float[] mvMatrix) {
		// Copies 16 floats, so later changes to the caller's array are not seen; a shorter array
		// makes arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(mvMatrix, 0, modelviewMatrix, 0, modelviewMatrix.length);
	}

	@Override
	public void setAlphaMultiplier(float alphaMultiplier) {
		this.alphaMultiplier = alphaMultiplier;

	}

	@Override
	public float getAlphaMultiplier() {
		return this.alphaMultiplier;
	}

	@Override
	public void setScale(float x, float y) {
		// Unimplemented
	}

	@Override
	public void setWidth(int width) {
		// Unimplemented

	}

	@Override
	public void setHeight(int height) {
		// Unimplemented

	}

	@Override
	public void setRotation(PointF rotationValue) {
		// Unimplemented

	}

	@Override
	public void drawWithProjectionMatrix(float[] projM, boolean projectionMatrixChanged) {
		OpenGLUtils.setDebugLabel("Offers Render - Sprite");

		if (OpenGLUtils.supportsGLES3()){
			drawWithVertexArray(projM, projectionMatrixChanged);
		}else{
			drawWithVertexBuffers(projM, projectionMatrixChanged);
		}
		
		OpenGLUtils.reset();
	}

	private void drawWithVertexArray(float[] projM, boolean projectionMatrixChanged){
		
		// Without custom blending, the blend function already set in GL is used.
		if (customBlendingEnabled) {
			GLES20.glBlendFunc(blendFactorSource, blendFactorDestination);
		}
		
		shaderProgram.use();
		
		if (projectionMatrixChanged || projectionDirty) {
			shaderProgram.setUniform4FloatVectorValue(projM, "Projection");
			projectionDirty = false;
		}
		// Programs are shared between sprites through ShaderProgramManager, so each sprite's own
		// Modelview and alpha are set on every draw.
		shaderProgram.setUniform4FloatVectorValue(modelviewMatrix, "Modelview");
		shaderProgram.setUniformFloatValue(alphaMultiplier, "alphaMultiplier");

		if (texture != null) {
			texture.use();
		} else {
			// Binding texture 0 keeps a sprite without a texture from sampling the texture left
			// bound by a previous draw.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
		
		// The vertex array object already holds the attribute pointers and element buffer, so no
		// per-draw pointer setup is needed.
		GLES30.glBindVertexArray(vertexArrayIds.get(0));
		
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, 4, GLES20.GL_UNSIGNED_SHORT, 0);
		
		// Unbound so later GL calls cannot change the recorded state.
		GLES30.glBindVertexArray(0);
	}
	
	/**
	 * GLES2 path: there is no vertex array object, so the buffers and all three attribute pointers
	 * are bound again on each draw, and they stay bound afterwards.
	 */
	private void drawWithVertexBuffers(float[] projM, boolean projectionMatrixChanged){
		// Set custom blending if required
		if (customBlendingEnabled) {
			GLES20.glBlendFunc(blendFactorSource, blendFactorDestination);
		}
		
		// Bind vertex and index buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds.get(0));
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds.get(0));
        
		// Update shader uniforms
        shaderProgram.use();
		if (projectionMatrixChanged || projectionDirty) {
			shaderProgram.setUniform4FloatVectorValue(projM, "Projection");
			projectionDirty = false;
		}
		shaderProgram.setUniform4FloatVectorValue(modelviewMatrix, "Modelview");
		shaderProgram.setUniformFloatValue(alphaMultiplier, "alphaMultiplier");

		// Set vertex attributes
		GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), 3, GLES20.GL_FLOAT, false, 9
				* floatByteSize, 0);
		GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());

		GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), 4, GLES20.GL_FLOAT, false, 9
				* floatByteSize, 3 * floatByteSize);
		GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());

		GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), 2, GLES20.GL_FLOAT, false, 9
				* floatByteSize, 7 * floatByteSize);
		GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

		if (texture != null) {
			texture.use();
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}

        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, 4, GLES20.GL_UNSIGNED_SHORT, 0);
		
	}

	/**
	 * Content never changes, so GL_STATIC_DRAW is used; 36 floats * 4 = 144 bytes. The buffer is
	 * unbound afterwards so later calls cannot write into it.
	 */
	void generateVertexBuffer() {
		OffersLog.d("OffersSprite", "Generating vertex buffer", false);
		vertexBufferIds = IntBuffer.allocate(1);
		GLES20.glGenBuffers(1, vertexBufferIds);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds.get(0));
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.length * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);

		OffersLog.d("OffersSprite", "Generated vertex buffer with Id: " + vertexBufferIds.get(0), false);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	void generateIndexBuffer() {
		OffersLog.d("OffersSprite", "Generating index buffer", false);
		indexBufferIds = IntBuffer.allocate(1);
		GLES20.glGenBuffers(1, indexBufferIds);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds.get(0));
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexData.length * 2, indexBuffer, GLES20.GL_STATIC_DRAW);

		OffersLog.d("OffersSprite", "Generated index buffer with Id: " + indexBufferIds.get(0), false);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/**
	 * The element buffer is bound while the array object is bound, so that binding is stored in
	 * it. The array object is unbound before the element buffer is unbound; doing it the other way
	 * round would clear the stored binding.
	 */
	void generateVertexArrayObject() {
		if (OpenGLUtils.supportsGLES3()){
			OffersLog.d("OffersSprite", "Generating vertex array object", false);
			vertexArrayIds = IntBuffer.allocate(1);
			GLES30.glGenVertexArrays(1, vertexArrayIds);
			GLES30.glBindVertexArray(vertexArrayIds.get(0));
			
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds.get(0));
			// Set vertex attributes
			GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), 3, GLES20.GL_FLOAT, false, 9
					* floatByteSize, 0);
			GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());
	
			GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), 4, GLES20.GL_FLOAT, false, 9
					* floatByteSize, 3 * floatByteSize);
			GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());
	
			GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), 2, GLES20.GL_FLOAT, false, 9
					* floatByteSize, 7 * floatByteSize);
			GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());
			
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds.get(0));
			
			GLES30.glBindVertexArray(0);
	
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	
			OffersLog.d("OffersSprite", "Generated vertex array object with Id: " + vertexArrayIds.get(0), false);
		}
	}
	
	/**
	 * Looks the program up by shaderData's "identifier". On a miss it builds one from shader files
	 * when "vertexShaderFile" is given, otherwise from the inline GLSL below. When the program is
	 * not cached, shaderData must provide an "attributes" map and a "uniforms" list. A null
	 * shaderData means the default key "simple".
	 */
	void loadShaderProgram(HashMap<String, Object> shaderData) {
		if (shaderData == null) {
			shaderData = defaultShaderData();
		}

		String progKey = (String) shaderData.get("identifier");

		ShaderProgram program = ShaderProgramManager.getInstance().programForKey(progKey);
		if (program == null) {
			String vsFileName = (String) shaderData.get("vertexShaderFile");
			if (vsFileName != null) {
				String fsFileName = (String) shaderData.get("fragmentShaderFile");
				String fileType = (String) shaderData.get("fileType");
				program = new ShaderProgram(vsFileName, fsFileName, fileType);
			} else {
				// The vertex shader scales SourceColor by alphaMultiplier and transforms Position
				// by Projection * Modelview; the fragment shader multiplies that colour by the
				// texture sample.
				String vs = "attribute vec4 Position;"
						+ "attribute vec4 SourceColor;"
						+ "varying vec4 DestinationColor;"
						+ "uniform mat4 Projection;"
						+ "uniform mat4 Modelview;"
						+ "uniform float alphaMultiplier;"
						+ "attribute vec2 TexCoordIn;"
						+ "varying vec2 TexCoordOut;"
						+ "void main(void) {"
						+ "   DestinationColor = SourceColor * alphaMultiplier;   gl_Position = Projection * Modelview * Position;   TexCoordOut = TexCoordIn;"
						+ "}";
				String fs = "varying lowp vec4 DestinationColor; varying lowp vec2 TexCoordOut;"
						+ "uniform sampler2D Texture;"
						+ "void main(void) {"
						+ "   gl_FragColor = DestinationColor * texture2D(Texture, TexCoordOut);"
						+ "}";
				program = new ShaderProgram(vs, fs);
			}

			HashMap<String, Integer> attribs = (HashMap<String, Integer>) shaderData.get("attributes");
			// Attribute locations are bound before link because GL applies such bindings only at
			// link time.
			for (Map.Entry<String, Integer> entry : attribs.entrySet()) {
				String key = entry.getKey();
				program.addAttributeAtIndex(entry.getValue(), key);
			}

			program.link();

			// Uniforms are registered after link, when their locations exist.
			ArrayList<String> unifs = (ArrayList<String>) shaderData.get("uniforms");
			for (String entry : unifs) {
				program.addUniformForKey(entry);
			}

			ShaderProgramManager.getInstance().addProgramForKey(program, progKey);
		}

		shaderProgram = program;

	}

	/**
	 * Maps the inline shader's attribute names to the same enum ordinals used by
	 * glVertexAttribPointer, so names and slots match.
	 */
	private HashMap<String, Object> defaultShaderData() {
		HashMap<String, Integer> attribs = new HashMap<String, Integer>(3);
		attribs.put("Position", ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());
		attribs.put("SourceColor", ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());
		attribs.put("TexCoordIn", ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

		ArrayList<String> unifs = new ArrayList<String>(4);
		unifs.add("Projection");
		unifs.add("Modelview");
		unifs.add("Texture");
		unifs.add("alphaMultiplier");

		HashMap<String, Object> values = new HashMap<String, Object>(3);
		values.put("identifier", "simple");
		values.put("attributes", attribs);
		values.put("uniforms", unifs);

		return values;
	}

	private void deleteBuffers() {
		OffersLog.d("OffersSprite", "Deleting vertex and index buffers", false);
		if (vertexBufferIds != null) {
			OffersLog.d("OffersSprite", "Deleting vertex buffer with Id: " + vertexBufferIds.get(0), false);
			GLES20.glDeleteBuffers(1, vertexBufferIds);
			// Nulling the ids makes a repeated call skip the delete.
			vertexBufferIds = null;
		}

		if (indexBufferIds != null) {
			OffersLog.d("OffersSprite", "Deleting index buffer with Id: " + indexBufferIds.get(0), false);
			GLES20.glDeleteBuffers(1, indexBufferIds);
			indexBufferIds = null;
		}
	}
	
	private void deleteVertexArrayObject() {
		if (OpenGLUtils.supportsGLES3()){
			OffersLog.d("OffersSprite", "Deleting vertex array object with Id: " + vertexArrayIds.get(0), false);
			GLES30.glDeleteVertexArrays(1, vertexArrayIds);
		}
	}

	/**
	 * Textures are cached under the identifier, so a second sprite with the same identifier reuses
	 * the first one's texture. The asset is read from the active theme's "images" folder. On an
	 * IOException or NullPointerException, or when BitmapFactory returns null, nothing is cached
	 * and texture becomes null, so draws bind texture 0. The bitmap is local to this method, so it
	 * is created with recycle true.
	 */
	private void loadTextureFromAsset(String textureKey, String assetName) {
		Texture tex = TextureManager.getInstance().textureForKey(textureKey);
		if (tex == null) {
			Bitmap image = null;
			try {
				InputStream stream = ThemeManager.getInstance().activeTheme().openAsset(assetName, context, "images");
				try {
					image = BitmapFactory.decodeStream(stream);
				} finally {
					// Make sure we don't leave the file open
					try {
						stream.close();
					} catch (IOException ignore) {
						// Ignore this here, can't do anything and not that important (hopefully)
					}
				}
			} catch (IOException e) {
				OffersLog.e("OffersSprite", "Failed to create sprite " + assetName);
				OffersLog.e("OffersSprite", "Error: " + e.getLocalizedMessage());
			} catch (NullPointerException e) {
				OffersLog.e("OffersSprite", "Failed to create sprite " + assetName);
				OffersLog.e("OffersSprite", "Error: " + e.getLocalizedMessage());
			}

			if (image != null) {
				tex = new Texture(image, true);
				TextureManager.getInstance().addTextureForKey(tex, textureKey);
			}
		}

		texture = tex;
	}

	/**
	 * On a cache hit the passed bitmap is not used.
	 */
	private void loadTextureFromBitmap(String textureKey, Bitmap image, boolean recycleImage) {
		Texture tex = TextureManager.getInstance().textureForKey(textureKey);
		if (tex == null) {
			tex = new Texture(image, recycleImage);
			TextureManager.getInstance().addTextureForKey(tex, textureKey);
		}
		texture = tex;
	}
}
