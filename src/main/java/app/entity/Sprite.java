/*
 * Holds an item's type byte and coordinates; width and height come from per-type tables that
 * subclasses such as Player override, and the edge helpers and overlap test build on whichever
 * getters apply.
 */
package app.entity;

import app.anim.AnimationSet;

public class Sprite {
	
	public byte type;
	public int x,y;
	public final byte getType() {
		return type;
	}
	public final void setType(byte type) {
		this.type = type;
	}
	public void setX(int x) {
		this.x = x;
	}
	public void setY(int y) {
		this.y = y;
	}
	public int getY() {
		return y;
	}
	public int getX() {
		return x;
	}
	public int getWidth() {
		return AnimationSet.ITEM_WIDTHS[type];
	}
	public int getHeight() {
		return AnimationSet.ITEM_HEIGHTS[type];
	}
	// overlap test of the two bounding boxes
	public final boolean intersects(Sprite sprite) {
		return ((getY() < sprite.getRight()) &&
		(getRight() > sprite.getY()) &&
		(getX() < sprite.getBottom()) && 
		(getBottom() > sprite.getX()));
	}
	/**
	 * The right edge extends getY by the width, and the bottom extends getX by the height.
	 */
	public final int getRight() {
		return (getY()+getWidth());
	}
	public final int getBottom() {
		return (getX()+getHeight());
	}
}
