/*
 * Groups one title with a list of image URL strings.
 */
package cn.norvevik.qianlong.entity;

import java.util.ArrayList;

public class TitledImages {
    public String title;
    public ArrayList<String> imageUrls;
}
