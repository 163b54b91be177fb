/*
 * Maps activity_school_event, the link between a school activity and a catalogue event. Each link
 * carries its own birth-date bounds and string awards and combination settings.
 * ActivitySchoolService creates these rows and deletes them in bulk by activityId.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_school_event")
public class ActivitySchoolEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String activityId;

    @Column
    private String eventId;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date startAgeDate;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date endAgeDate;

    @Column
    private String awardsMode;

    @Column
    private String combinationMethod;
}
