/*
 * Maps activity_tissue_person, a participant of an ActivityTissue matched through tissueId. It
 * keeps copies of the user's name, login name, sex, mobile, unit name and union name.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_tissue_person")
public class ActivityTissuePerson implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String tissueId;

    @Column
    private String userId;

    @Column
    private String userName;

    @Column
    private String loginName;

    @Column
    private String sex;

    @Column
    private String mobile;

    @Column
    @ColDefine(width = 255)
    private String unitName;

    @Column
    @ColDefine(width = 255)
    private String unionName;
}
