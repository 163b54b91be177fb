/*
 * Maps activity_tissue, a registered activity with its apply and run windows, owning union or
 * club, integer type, state and sign-up method codes, and its creator. The two @Many lists are not
 * columns. tissuePersonList matches ActivityTissuePerson rows whose tissueId equals this id, and
 * goods matches ActivityTissueGoods rows whose reid equals this id. Both lists are filled only by
 * fetchLinks and written only by insertLinks, as ActivityTissueService does.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_tissue")
public class ActivityTissue implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @ColDefine(width = 255)
    private String name;

    @Column
    @ColDefine(width = 255)
    private String address;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date applyStartTime;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date applyEndTime;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date startTime;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date endTime;

    @Column
    private Integer type;

    @Column
    private Integer state;

    @Column
    private String unionId;

    @Column
    private String clubId;

    @Column
    private String projectTypeCode;

    @Column
    private String activityCode;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date applyTime;

    @Column
    private String userId;

    @Column
    private String cover;

    @Column
    private String auditId;

    @Column
    private Integer signUpMethod;

    /**
     * Link field tissueId on ActivityTissuePerson holds this activity's id.
     */
    @Many(field = "tissueId")
    private List<ActivityTissuePerson> tissuePersonList;

    /**
     * Link field reid on ActivityTissueGoods holds this activity's id.
     */
    @Many(field = "reid")
    private List<ActivityTissueGoods> goods;
}
