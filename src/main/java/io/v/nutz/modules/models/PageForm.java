/*
 * Carries the paging, search and sort inputs of a list request; the page numbers default to 0 when
 * not sent.
 */
package io.v.nutz.modules.models;

import lombok.Data;

@Data
public class PageForm {

    private int pageNumber;

    private int pageSize;

    private String searchName;

    private String searchKeyword;

    private String pageOrderName;

    private String pageOrderBy;
}
