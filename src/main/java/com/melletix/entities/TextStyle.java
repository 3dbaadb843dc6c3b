package com.melletix.entities;

import java.io.Serializable;

/**
 * Text look of a theme item, as given in its "TextStyle" object: color, font name and size, all
 * kept as the strings the theme holds. An attribute the theme does not give stays null.
 */
public class TextStyle implements Serializable {

	/**
	 * Kept at 1 so serialized styles still read back after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	private String color;
	private String font;
	private String size;

	/**
	 * Every attribute starts null until its setter is called.
	 */
	public TextStyle() {
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
