/*
 * Holds the four float edges of a search result's rectangle.
 */
package com.pelviro;

//搜索结果的位置
public class SerChCRect {
	public float left;
	public float top;
	public float right;
	public float bottom;

	public SerChCRect() {
	}
}
