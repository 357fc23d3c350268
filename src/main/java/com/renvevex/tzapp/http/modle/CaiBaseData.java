/*
 * Generic paged-list wrapper with several alternative list fields (list, content, contents,
 * commentList) and counter fields. Any field a response does not fill keeps its default: null for
 * lists and zero for counters.
 */
package com.renvevex.tzapp.http.modle;

import java.io.Serializable;
import java.util.List;

/**
 * 分页数据外包装，不同接口的列表字段名不同，实体数据使用泛型
 */
public class CaiBaseData<T> implements Serializable {
    public List<T> list;

    public int pageNo;
    public long totalCount;
    public int pageSize;
    public long totalPage;

    public int currentPage;
    public int count;

    public long pages;
    public int total;

    public List<T> content;
    public List<T> contents;
    public List<T> commentList;
}
