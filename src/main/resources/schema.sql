-- Tables that no entity's metadata declares.
-- System parameters: a row for the org wins over the row for org 0.
CREATE TABLE IF NOT EXISTS t_ai_sysparam (forgid BIGINT NOT NULL, fkey VARCHAR(100) NOT NULL, fvalue VARCHAR(1000));
-- Use organisations of voucher templates: one row per template (fdataid) and organisation using it.
CREATE TABLE IF NOT EXISTS t_ai_vchtemplate_U (fdataid BIGINT NOT NULL, fuseorgid BIGINT NOT NULL);
-- Change history of rules (RuleChangeHisDaoImpl): one row per recorded change, and the backup taken
-- with it (changed fields as JSON, the old configuration as JSON).
CREATE TABLE IF NOT EXISTS t_fah_rulechange_his (fid BIGINT NOT NULL PRIMARY KEY, fruletype VARCHAR(50) NOT NULL,
  fruleid BIGINT NOT NULL, fchangetype VARCHAR(10), fseqno INT, fbackupseqno INT, fmodifierid BIGINT,
  fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_fah_rulebackup_his (fid BIGINT NOT NULL PRIMARY KEY, fruletype VARCHAR(50) NOT NULL,
  fruleid BIGINT NOT NULL, fchangetype VARCHAR(10), fbackupseqno INT, fchangefields VARCHAR, fbackup VARCHAR);
-- Dispatch schemes (fah_evt_dispatch_scheme): the rule lines, one row per event rule of a line, and
-- the branch conditions the lines refer to (fcondentryid).
CREATE TABLE IF NOT EXISTS t_fah_evt_dispatch_line (fid BIGINT NOT NULL PRIMARY KEY, fschemeid BIGINT NOT NULL,
  fbatchid VARCHAR(100) DEFAULT '' NOT NULL, fgroupid BIGINT DEFAULT 0 NOT NULL, fzone VARCHAR(200),
  fcondentryid BIGINT DEFAULT 0 NOT NULL, fevtruleid BIGINT DEFAULT 0 NOT NULL);
CREATE TABLE IF NOT EXISTS t_fah_evt_dispatch_cond (fid BIGINT NOT NULL PRIMARY KEY, fschemeid BIGINT NOT NULL,
  fzone VARCHAR(200), fconditionid BIGINT DEFAULT 0 NOT NULL, fexpression CLOB);
