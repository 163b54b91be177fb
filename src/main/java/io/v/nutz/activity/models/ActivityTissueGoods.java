/*
 * Maps activity_tissue_goods, one goods line with a name and a count. reid points at its
 * ActivityTissue, and activityCode is copied from that activity during edits.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_tissue_goods")
public class ActivityTissueGoods implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String reid;

    @Column
    private String activityCode;

    @Column
    @ColDefine(width = 255)
    private String name;

    @Column
    private Integer num;
}
