-- 启动时执行(可重复执行): 无实体映射的表、用户视图与初始数据; 语句以分号加换行结束
CREATE TABLE IF NOT EXISTS sys_user_role (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userId VARCHAR(50) NOT NULL,
    roleId VARCHAR(50) NOT NULL,
    unionid VARCHAR(50),
    jdhid VARCHAR(50),
    stid VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS sys_club_user (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userid VARCHAR(50) NOT NULL,
    clubid VARCHAR(50) NOT NULL
);
CREATE TABLE IF NOT EXISTS sick_fund_member (
    loginname VARCHAR(50) PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS sys_dict (
    id VARCHAR(50) PRIMARY KEY,
    name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS sys_role_permission (
    roleId VARCHAR(50) NOT NULL,
    permission VARCHAR(100) NOT NULL,
    PRIMARY KEY (roleId, permission)
);
CREATE OR REPLACE VIEW `user` AS
SELECT u.id, u.username, u.loginname, u.sex, u.birthday, u.mobile, u.idcard, u.personType, u.userState,
       u.unitid, unit.name AS unitname, u.unionId AS unionid, un.unionname, u.member, u.welfareMember
FROM sys_user u
    LEFT JOIN sys_unit unit ON unit.id = u.unitid
    LEFT JOIN sys_union un ON un.id = u.unionId;
-- 管理员 admin / admin123, 属于学校(单位树的根)与校工会
INSERT IGNORE INTO sys_unit (id, name, unitlevel) VALUES ('00000000000000000000000000000001', '学校', '1');
INSERT IGNORE INTO activity_basic_unit (id, unionid, name, parentId, unitlevel, hasChildren)
VALUES ('00000000000000000000000000000001', 'e7ffd4f587f04ed281a17a467c426d02', '学校', '0', '1', 0);
INSERT IGNORE INTO sys_union (id, unionname) VALUES ('e7ffd4f587f04ed281a17a467c426d02', '校工会');
INSERT IGNORE INTO activity_basic_union (id, unionname, isEnable) VALUES ('e7ffd4f587f04ed281a17a467c426d02', '校工会', 1);
INSERT IGNORE INTO sys_user (id, username, loginname, salt, password, unitid, unionId)
VALUES ('admin', '管理员', 'admin', '4b2c7f0e9a1d4e5f8c3b6a7d2e1f0a9b', '57b51a703f07b4686761577a0a509f8cac9d40c3d6900924d45a8f71aed2d4e4',
        '00000000000000000000000000000001', 'e7ffd4f587f04ed281a17a467c426d02');
INSERT IGNORE INTO sys_role (id, name, code) VALUES
    ('sysadmin', '超级管理员', 'sysadmin'), ('A06', 'A06', 'A06'), ('H02', 'H02', 'H02'), ('H03', 'H03', 'H03'),
    ('H04', 'H04', 'H04'), ('H06', 'H06', 'H06'), ('H10', 'H10', 'H10'), ('gh08', 'gh08', 'gh08'), ('gh10', 'gh10', 'gh10'),
    ('club01', 'club01', 'club01'), ('siteManage', '场地管理', 'siteManage'),
    ('dd35baa967f84bcca823ec7e72be2ec8', '负责人', 'principal'),
    ('5d342e614e9a48288d50154bcdcc75d3', '工会联系人', 'unionContact'),
    ('c17d7a777dd24d36b4b268037b959faf', '社团负责人', 'clubManager');
INSERT IGNORE INTO sys_user_role (id, userId, roleId) VALUES (1, 'admin', 'sysadmin');
INSERT IGNORE INTO activity_basic_settings (id, code, name, parentId, hasChildren) VALUES
    ('70d10ebbfb4243adaf649b6be00fe2c1', 'SETTINGS', '基础设置', '0', 1),
    ('f708d6343c9542b791d32532f860d120', 'EXERCISE_TYPE', '运动类型', '70d10ebbfb4243adaf649b6be00fe2c1', 0),
    ('60f9c36cadce493494a2373cc64d216f', 'COMPETITION_CATEGORY', '竞赛类别', '70d10ebbfb4243adaf649b6be00fe2c1', 0),
    ('d6d9196e87184729abd0dca1bd5df984', 'DISTANCE', '距离', '70d10ebbfb4243adaf649b6be00fe2c1', 0);
INSERT IGNORE INTO sys_role_permission (roleId, permission) VALUES
    ('sysadmin', 'activity.basic.event'),
    ('sysadmin', 'activity.basic.scope'),
    ('sysadmin', 'activity.basic.settings'),
    ('sysadmin', 'activity.basic.unit'),
    ('sysadmin', 'activity.basic.user'),
    ('sysadmin', 'activity.calendar'),
    ('sysadmin', 'activity.club.apply'),
    ('sysadmin', 'activity.club.audit'),
    ('sysadmin', 'activity.club.info'),
    ('sysadmin', 'activity.plan'),
    ('sysadmin', 'activity.prize.list'),
    ('sysadmin', 'activity.reading'),
    ('sysadmin', 'activity.remind'),
    ('sysadmin', 'activity.results.input'),
    ('sysadmin', 'activity.review'),
    ('sysadmin', 'activity.school.apply'),
    ('sysadmin', 'activity.school.grades'),
    ('sysadmin', 'activity.school.info'),
    ('sysadmin', 'activity.school.info2'),
    ('sysadmin', 'activity.score.statistics'),
    ('sysadmin', 'activity.site.manage'),
    ('sysadmin', 'activity.site.record'),
    ('sysadmin', 'activity.site.reserve'),
    ('sysadmin', 'activity.site.review'),
    ('sysadmin', 'activity.site.type'),
    ('sysadmin', 'activity.union.apply'),
    ('sysadmin', 'activity.union.audit'),
    ('sysadmin', 'activity.union.info'),
    ('sysadmin', 'activityYear.club.addPlan'),
    ('sysadmin', 'activityYear.club.addSummary'),
    ('sysadmin', 'activityYear.club.plan'),
    ('sysadmin', 'activityYear.club.summary'),
    ('sysadmin', 'activityYear.school.addPlan'),
    ('sysadmin', 'activityYear.school.addSummary'),
    ('sysadmin', 'activityYear.school.plan'),
    ('sysadmin', 'activityYear.school.summary'),
    ('sysadmin', 'activityYear.union.addPlan'),
    ('sysadmin', 'activityYear.union.addSummary'),
    ('sysadmin', 'activityYear.union.plan'),
    ('sysadmin', 'activityYear.union.summary');
