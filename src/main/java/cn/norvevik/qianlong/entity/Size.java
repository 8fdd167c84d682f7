/*
 * Plain pair of int dimensions, width and height, with no range checks.
 */
package cn.norvevik.qianlong.entity;

public class Size {
    public int width;
    public int height;
}
