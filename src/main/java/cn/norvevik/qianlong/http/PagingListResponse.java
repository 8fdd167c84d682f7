/*
 * Adds paging position fields to the common code-and-message reply fields.
 */
package cn.norvevik.qianlong.http;

public class PagingListResponse extends HttpResponse {

    public Integer pageNumber;

    public Integer lastId;
}
