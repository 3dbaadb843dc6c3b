/*
 * Holds a menu entry's title, colour and selected flag; only the title has a getter, the other two
 * are set-only.
 */
package com.calnetix.entities;

/**
 * One entry of the slide menu.
 */
public class MainMenuItem {

	private String itemTitle;
	private int color;
	private boolean selected;

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
