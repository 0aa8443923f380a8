/*
 * Builds a GLSL program on the current GL context. The constructor compiles both shaders and
 * attaches them, but does not link. Callers then bind attribute locations, call link, register
 * uniform names, and only then call use and set uniforms by name. Compile and link failures are
 * logged, not thrown.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * A GLSL program: compiled from vertex and fragment sources, with its attribute locations bound before
 * linking and its uniform locations looked up by name.
 */
public class ShaderProgram {

	/**
	 * The vertex attributes; each ordinal is the attribute's location.
	 */
	public enum ATTRIBUTES {
		ATTRIB_POSITION,
		ATTRIB_COLOR,
		ATTRIB_TEXCOORD
	}

	private final int program;
	private final HashMap<String, Integer> uniforms = new HashMap<String, Integer>();

	/**
	 * Reads the sources from the files vertexShaderFile.fileType and fragmentShaderFile.fileType.
	 */
	public ShaderProgram(String vertexShaderFile, String fragmentShaderFile, String fileType) {
		// A dot joins name and type, so ("sprite", "sprite_frag", "glsl") reads sprite.glsl and
		// sprite_frag.glsl through java.nio paths, not the app's assets.
		this(readFile(vertexShaderFile + "." + fileType), readFile(fragmentShaderFile + "." + fileType));
	}

	public ShaderProgram(String vertexSource, String fragmentSource) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
	}

	private static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to read shader " + path, e);
		}
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A failed compile is only logged; the shader is still attached, and the program then
		// fails at link.
		if (status[0] == 0) {
			OffersLog.e("OffersShader", "Shader failed to compile: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	public void addAttributeAtIndex(int index, String name) {
		// GL applies attribute bindings at the next link, so this must come before link.
		GLES20.glBindAttribLocation(program, index, name);
	}

	public boolean link() {
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			OffersLog.e("OffersShader", "Program failed to link: " + GLES20.glGetProgramInfoLog(program));
		}
		// The constructor never links, so callers must call this and check the result before use.
		return status[0] != 0;
	}

	public void addUniformForKey(String name) {
		// The location is read now, so call this after a successful link; a name the program lacks
		// stores -1, which GL ignores on upload.
		uniforms.put(name, GLES20.glGetUniformLocation(program, name));
	}

	public void use() {
		GLES20.glUseProgram(program);
	}

	/**
	 * Uploads a 4x4 matrix.
	 */
	public void setUniform4FloatVectorValue(float[] matrix, String name) {
		// The name must have been registered, or the null Integer fails to unbox; transpose is
		// false, as ES 2 requires, so the array is column-major.
		GLES20.glUniformMatrix4fv(uniforms.get(name), 1, false, matrix, 0);
	}

	public void setUniformFloatValue(float value, String name) {
		GLES20.glUniform1f(uniforms.get(name), value);
	}

	void delete() {
		// Package-private: ShaderProgramManager.releaseInstance calls this for each stored program
		// on the GL thread.
		GLES20.glDeleteProgram(program);
	}
}
