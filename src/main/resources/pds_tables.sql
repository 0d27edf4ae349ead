-- Source tables of the nine pairs and their multilingual (_l) tables, as the upgrade services use them.
create table if not exists t_pds_flownode (fentryid bigint primary key, fnodename varchar(255));
create table if not exists t_pds_flownode_l (fpkid varchar(36) primary key, fentryid bigint, flocaleid varchar(10), fnodename varchar(255));
create table if not exists t_pds_flownodesub (fdetailid bigint primary key, fnodename varchar(255));
create table if not exists t_pds_flownodesub_l (fpkid varchar(36) primary key, fdetailid bigint, flocaleid varchar(10), fnodename varchar(255));
create table if not exists t_pds_costdetailtpl (fid bigint primary key, fname varchar(255));
create table if not exists t_pds_costdetailtpl_l (fpkid varchar(36) primary key, fid bigint, flocaleid varchar(10), fname varchar(255));
create table if not exists t_pds_costdetailsubentry (fdetailid bigint primary key, fdescription varchar(255), fnote varchar(255));
create table if not exists t_pds_costdetailsubentry_l (fpkid varchar(36) primary key, fdetailid bigint, flocaleid varchar(10), fdescription varchar(255), fnote varchar(255));
create table if not exists t_pds_flowconfig (fid bigint primary key, fdescription varchar(255));
create table if not exists t_pds_flowconfig_l (fpkid varchar(36) primary key, fid bigint, flocaleid varchar(10), fdescription varchar(255));
create table if not exists t_pds_defaultconfigentry (fentryid bigint primary key, fnote varchar(255));
create table if not exists t_pds_defaultconfigentry_l (fpkid varchar(36) primary key, fentryid bigint, flocaleid varchar(10), fnote varchar(255));
create table if not exists t_pds_compconfigentry (fentryid bigint primary key, ffieldname varchar(255));
create table if not exists t_pds_compconfigentry_l (fpkid varchar(36) primary key, fentryid bigint, flocaleid varchar(10), ffieldname varchar(255));
create table if not exists t_pds_extdata (fid bigint primary key, fdescription varchar(255));
create table if not exists t_pds_extdata_l (fpkid varchar(36) primary key, fid bigint, flocaleid varchar(10), fdescription varchar(255));
create table if not exists t_pds_costdetailentry (fentryid bigint primary key, fdescription varchar(255), fnote varchar(255));
create table if not exists t_pds_costdetailentry_l (fpkid varchar(36) primary key, fentryid bigint, flocaleid varchar(10), fdescription varchar(255), fnote varchar(255));
