/*
 * Maps activity_summary, a summary record tied to a user and a tissue, with type and source
 * strings. Its attached files are kept as a JSON list of maps.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;
import org.nutz.lang.util.NutMap;

@Data
@Table("activity_summary")
public class ActivityYearSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private String ctime;

    @Column
    private String userId;

    @Column
    private String tissueId;

    @Column
    private String summaryType;

    @Column
    private String summaryFrom;

    /**
     * The file entries are stored together in one MySQL JSON column.
     */
    @Column
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<NutMap> files;
}
