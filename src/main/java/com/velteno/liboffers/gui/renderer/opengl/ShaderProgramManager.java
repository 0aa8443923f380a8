package com.velteno.liboffers.gui.renderer.opengl;

import java.util.HashMap;

/**
 * The shader programs in use, by key.
 */
public class ShaderProgramManager {

	private static ShaderProgramManager instance;

	private final HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>();

	public static synchronized ShaderProgramManager getInstance() {
		if (instance == null) {
			instance = new ShaderProgramManager();
		}
		return instance;
	}

	/**
	 * Deletes the programs; runs on the GL thread.
	 */
	public static synchronized void releaseInstance() {
		if (instance != null) {
			for (ShaderProgram program : instance.programs.values()) {
				program.delete();
			}
			instance = null;
		}
	}

	/**
	 * Forgets the programs without deleting them, when their context is gone; runs on the GL thread.
	 */
	public static synchronized void forgetInstance() {
		instance = null;
	}

	public ShaderProgram programForKey(String key) {
		return programs.get(key);
	}

	public void addProgramForKey(ShaderProgram program, String key) {
		programs.put(key, program);
	}
}
