/*
 * Builds a sprite whose texture is rendered text. The bare base constructor fills the CPU-side
 * quad buffers. This constructor then validates its input, sets the same defaults as the other
 * constructors and creates the GL buffers, vertex array object and shader itself. It finally takes
 * a TextTexture cached under the identifier. imageFile stays null, so recreate() without arguments
 * logs a warning and keeps the current texture.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.GLES20;

import java.util.HashMap;

public class SpriteTextOpenGLImpl extends SpriteOpenGLImpl {

	public SpriteTextOpenGLImpl(Context context, String identifier, String text, Point textDimensions, Paint.Align textAlign,
			Typeface textTypeface, float textSize, int textColor, int backgroundColor, HashMap<String, Object> shaderData)
			throws IllegalArgumentException {
		super(context);

		if (identifier == null || identifier.isEmpty()) {
			throw new IllegalArgumentException("Invalid identifier specified for Sprite");
		}
		
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException("Invalid text specified for Sprite");
		}
		
		if (textSize <= 0){
			throw new IllegalArgumentException("Invalid font size specified for Sprite");
		}
		
		if (textDimensions.x <= 0 && textDimensions.y <= 0){
			throw new IllegalArgumentException("Invalid text dimensions specified for Sprite");
		}

		this.identifier = identifier;
		alphaMultiplier = 1f;
		projectionDirty = true;
		blendFactorSource = GLES20.GL_SRC_ALPHA;
		blendFactorDestination = GLES20.GL_ONE_MINUS_SRC_ALPHA;
		customBlendingEnabled = false;

		generateVertexBuffer();
		generateIndexBuffer();
		generateVertexArrayObject();
		
		loadShaderProgram(shaderData);

		loadTextTexture(identifier, text, textDimensions, textAlign, textTypeface, textSize, textColor, backgroundColor);
	}

	/**
	 * The cache is keyed only by identifier: a second sprite named "title" with different text
	 * shows the first sprite's text, so new text needs a new identifier.
	 */
	private void loadTextTexture(String textureKey, String text, Point textDimensions, Paint.Align textAlign, Typeface textTypeface, float textSize, int textColor, int backgroundColor) {
		Texture tex = TextureManager.getInstance().textureForKey(textureKey);
		if (tex == null) {
			tex = new TextTexture(textureKey, text, textDimensions, textAlign, textTypeface, textSize, textColor, backgroundColor);
			TextureManager.getInstance().addTextureForKey(tex, textureKey);
		}
		texture = tex;
	}
}
