-- Tables and sequences of com.jaldeza.system, for PostgreSQL.
-- Run once on an empty database: psql -d DATABASE -f schema.sql

-- System classifications
create table SYSTEM_CLASSIF_OPIS (
    ID                bigint primary key,
    TEKST_KEY         bigint not null,
    LINEAR            boolean not null default false,
    LEVEL_EXPAND      integer not null default 0,
    CACHE_STARTUP     boolean not null default false,
    ABC_SORT          boolean not null default false,
    DNAMIC            boolean not null default false,
    DYNAMIC_METHOD    varchar(500),
    EXTRNAL           boolean not null default false,
    USER_EDITABLE     boolean not null default true,
    LOGICAL           boolean not null default false,
    LOGICAL_SOURCE_ID bigint,
    NUM_CODE_EXT      boolean not null default false,
    AIS_ID            bigint,
    USER_REG          bigint,
    DATE_REG          timestamp,
    USER_LAST_MOD     bigint,
    DATE_LAST_MOD     timestamp
);
create sequence SEQ_SYSTEM_CLASSIF_OPIS;

create table SYSTEM_CLASSIF (
    ID            bigint primary key,
    CODE          bigint not null,
    CODE_CLASSIF  bigint not null,
    CODE_EXT      varchar(50),
    CODE_PARENT   bigint not null,
    CODE_PREV     bigint not null,
    DATE_OT       date not null,
    DATE_DO       date,
    DOP_INFO      varchar(255),
    LEVEL_NUMBER  integer not null,
    NO_DELETE     boolean not null default false,
    TEKST_KEY     bigint not null,
    USER_REG      bigint,
    DATE_REG      timestamp,
    USER_LAST_MOD bigint,
    DATE_LAST_MOD timestamp
);
create index SYSTEM_CLASSIF_CODE on SYSTEM_CLASSIF (CODE_CLASSIF, CODE);
create sequence SEQ_SYSTEM_CLASSIF;

create table SYSCLASSIF_MULTILANG (
    TEKST_KEY bigint not null,
    LANG      bigint not null,
    TEKST     varchar(2000),
    TEKSTOPI  varchar(4000),
    primary key (TEKST_KEY, LANG)
);
create sequence SEQ_SYSCLASSIF_MULTILANG;

-- Logic lists
create table SYSLOGIC_LIST_OPIS (
    ID               bigint primary key,
    TEKST_KEY        bigint not null,
    CODE_CLASSIF_VOD bigint not null,
    CODE_CLASSIF_POD bigint not null,
    USER_REG         bigint,
    DATE_REG         timestamp,
    USER_LAST_MOD    bigint,
    DATE_LAST_MOD    timestamp
);
create sequence SEQ_SYSLOGIC_LIST_OPIS;

create table SYSLOGIC_LIST (
    ID            bigint primary key,
    CODE_LIST     bigint not null,
    CODE_VOD      bigint not null,
    CODE_POD      bigint not null,
    DATE_OT       date not null,
    DATE_DO       date,
    USER_REG      bigint,
    DATE_REG      timestamp,
    USER_LAST_MOD bigint,
    DATE_LAST_MOD timestamp
);
create sequence SEQ_SYSLOGIC_LIST;

create table SYSLOGIC_LIST_MULTILANG (
    TEKST_KEY bigint not null,
    LANG      bigint not null,
    TEKST     varchar(2000),
    TEKSTOPI  varchar(4000),
    primary key (TEKST_KEY, LANG)
);
create sequence SEQ_SYSLOGIC_LIST_MULTILANG;

-- Settings and audit journal
create table SYSTEM_OPTION (
    ID           bigint primary key,
    OPTION_LABEL varchar(255) not null,
    OPTION_VALUE varchar(2000)
);
create sequence SEQ_SYSTEM_OPTION;

create table SYSTEM_JOURNAL (
    ID             bigint primary key,
    ID_USER        bigint,
    CODE_ACTION    bigint not null,
    CODE_OBJECT    bigint,
    ID_OBJECT      bigint,
    IDENT_OBJECT   varchar(2000),
    DATE_ACTION    timestamp not null,
    OBJECT_CONTENT bytea,
    OBJECT_XML     text
);
create sequence SEQ_SYSTEM_JOURNAL;

-- Information model
create table MODEL_MULTILANG (
    TEKST_KEY bigint not null,
    LANG      bigint not null,
    TEKST     varchar(255),
    TEKSTOPI  varchar(4000),
    primary key (TEKST_KEY, LANG)
);

create table MODEL_AIS (
    AIS_ID           integer primary key,
    SYSNAME          varchar(50),
    AIS_TYPE         integer not null,
    DYN_CODE_CLASSIF integer,
    DB_NAME          varchar(50) not null,
    TEKST_KEY        bigint not null
);

create table MODEL_PERSISTENCE (
    AIS_ID   integer not null,
    PROP_KEY varchar(255) not null,
    PROP_VAL varchar(2000),
    primary key (AIS_ID, PROP_KEY)
);

create table MODEL_TABLES (
    TABLE_ID         integer primary key,
    AIS_ID           integer not null,
    TABLE_NAME       varchar(30) not null,
    PK_COL_NAME      varchar(60),
    DATE_OT_COL_NAME varchar(30),
    DATE_DO_COL_NAME varchar(30),
    LANG_COL_NAME    varchar(30)
);

create table MODEL_TABLE_JOINS (
    JOIN_ID         integer primary key,
    TABLE_ID        integer not null,
    JOIN_COLUMN     varchar(30) not null,
    REL_TABLE_ID    integer not null,
    REL_JOIN_COLUMN varchar(30) not null
);

create table MODEL_OBJECTS (
    OBJECT_ID     integer primary key,
    CODE          integer not null,
    OBJECT_TYPE   integer not null,
    SYSNAME       varchar(50) not null,
    TEKST_KEY     bigint not null,
    IDENT_METHOD  varchar(255),
    VALID_METHOD  varchar(255),
    SORT_NO       integer not null,
    AIS_ID        integer not null,
    TABLE_ID      integer,
    ADD_CONDITION varchar(255),
    CODE_GLOBAL   integer
);

create table MODEL_ATTRIBUTES (
    ATTR_ID            integer primary key,
    OBJECT_ID          integer not null,
    CODE               integer not null,
    ATTR_TYPE          integer not null,
    SYSNAME            varchar(50) not null,
    TEKST_KEY          bigint not null,
    IDENT              boolean not null default false,
    REQUIRED           boolean not null default false,
    MULTIPLE           boolean not null default false,
    MAX_COUNT          integer,
    CODE_CLASSIF       integer,
    FORMAT             varchar(50),
    MIN_VALUE          varchar(50),
    MAX_VALUE          varchar(50),
    DEFAULT_VALUE      varchar(50),
    VALID_METHOD       varchar(255),
    ACTIVE             boolean not null default true,
    ATTR_OBJECT        integer,
    SORT_NO            integer not null,
    SYSATTR            boolean not null default false,
    TABLE_ID           integer,
    COLUMN_NAME        varchar(30),
    ADD_CONDITION      varchar(255),
    FULL_TEXT          boolean not null default false,
    CLASSIF_DATA_LEVEL integer,
    RESULT_VIEW        boolean not null default false,
    VALUE_FUNC         varchar(255),
    CODE_GLOBAL        integer,
    CODE_LS            integer
);

-- Quartz job history
create table JOB_HISTORY (
    ID               bigint primary key,
    TRIGGER_KEY_NAME varchar(200),
    JOB_KEY_NAME     varchar(200),
    START_TIME       timestamp,
    END_TIME         timestamp,
    STATUS           integer,
    JOB_COMMENT      text,
    JOB_EXCEPTION    text
);
create sequence SEQ_JOB_HISTORY;

-- Dynamic classifications
create table ADM_USERS (
    USER_ID  bigint primary key,
    USERNAME varchar(100) not null,
    NAMES    varchar(255)
);

create table EKATTE_OBLASTI (
    ID     bigint primary key,
    OBLAST varchar(10) not null,
    IME    varchar(255) not null
);

create table EKATTE_OBSTINI (
    ID      bigint primary key,
    OBSTINA varchar(10) not null,
    IME     varchar(255) not null
);

create table EKATTE_ATT (
    EKATTE  bigint primary key,
    OBSTINA varchar(10) not null,
    IME     varchar(255) not null,
    TVM     varchar(10)
);

create table JOBS_ADMINISTRATION (
    ID            bigint primary key,
    SUBJECT_NAME  varchar(500) not null,
    ADM_LEVEL     bigint not null,
    DATE_FROM     date,
    DATE_TO       date,
    REGION        bigint,
    DATE_REG      timestamp,
    DATE_LAST_MOD timestamp
);

create table JOBS_ADMINISTRATION_STRUCTURES (
    ID         numeric primary key,
    STR_NAME   varchar(500) not null,
    DATE_FROM  date not null,
    DATE_TO    date,
    ID_PARENT  numeric,
    ID_SUBJECT numeric
);

create table JOBS_JOBS (
    ID         bigint primary key,
    JOB_NAME   varchar(500) not null,
    PARENT_ID  bigint not null,
    LEVEL_NAME varchar(500) not null,
    DATE_FROM  date not null,
    DATE_TO    date
);

create table PDOI_RESPONSE_SUBJECT (
    ID            bigint primary key,
    SUBJECT_NAME  varchar(500) not null,
    ADM_LEVEL     bigint not null,
    DATE_FROM     date,
    DATE_TO       date,
    REGION        bigint,
    DATE_REG      timestamp,
    DATE_LAST_MOD timestamp
);

create table DEV_EGOV_RESPONSE_SUBJECT (
    ID           bigint primary key,
    SUBJECT_NAME varchar(500) not null,
    ADM_LEVEL    bigint not null,
    DATE_FROM    date,
    DATE_TO      date,
    REGION       bigint
);
