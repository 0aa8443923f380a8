package com.velteno.liboffers.gui.renderer.opengl;

import java.util.HashMap;

/**
 * The textures in use, by key.
 */
public class TextureManager {

	private static TextureManager instance;

	private final HashMap<String, Texture> textures = new HashMap<String, Texture>();

	public static synchronized TextureManager getInstance() {
		if (instance == null) {
			instance = new TextureManager();
		}
		return instance;
	}

	/**
	 * Deletes the textures; runs on the GL thread.
	 */
	public static synchronized void releaseInstance() {
		if (instance != null) {
			for (Texture texture : instance.textures.values()) {
				texture.delete();
			}
			instance = null;
		}
	}

	/**
	 * Forgets the textures without deleting them, when their context is gone; runs on the GL thread.
	 */
	public static synchronized void forgetInstance() {
		instance = null;
	}

	public Texture textureForKey(String key) {
		return textures.get(key);
	}

	public void addTextureForKey(Texture texture, String key) {
		textures.put(key, texture);
	}
}
