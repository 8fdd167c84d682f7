/*
 * Holds one page of feeds as returned by a paged query, together with its paging numbers. Every
 * paging field is a boxed Integer, so any of them can be null when the source leaves it out.
 */
package cn.norvevik.qianlong.entity;

import cn.norvevik.qianlong.model.Feed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedListResult {
    public Integer pageNumber;
    public Integer pageSize;
    public Integer totalCount;
    public Integer nextPage;
    public Integer firstResult;
    public Integer pages;

    /**
     * Gson fills this list from the JSON key result, while the other fields bind by their own
     * names.
     */
    @SerializedName("result")
    public List<Feed> feeds;

    @Override
    public String toString() {
        return "FeedListResult{" +
                "pageNumber=" + pageNumber +
                ", pageSize=" + pageSize +
                ", totalCount=" + totalCount +
                ", nextPage=" + nextPage +
                ", firstResult=" + firstResult +
                ", pages=" + pages +
                ", feeds=" + feeds +
                '}';
    }
}
