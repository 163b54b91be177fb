// 通用实体服务 ViService: 每个被注入的实体一个 bean, 名为实体名
var ioc = {
    ActivityBasicSettings : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.ActivityBasicSettings"]},
    ActivityBasicUnit : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.ActivityBasicUnit"]},
    ActivityEvent : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.ActivityEvent"]},
    ActivityResults : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.ActivityResults"]},
    ActivitySchool : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.ActivitySchool"]},
    ActivitySchoolApply : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.ActivitySchoolApply"]},
    ActivitySchoolEvent : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.ActivitySchoolEvent"]},
    ActivityTissuePerson : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.ActivityTissuePerson"]},
    SchoolAssignGrades : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.SchoolAssignGrades"]},
    Sys_user : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.sys.models.Sys_user"]},
    activitySchoolApplyViService : {type : "io.v.nutz.service.ViService", args : [{refer : "dao"}, "io.v.nutz.activity.models.ActivitySchoolApply"]}
};
