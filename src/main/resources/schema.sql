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
