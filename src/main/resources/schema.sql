-- Tables that no entity's metadata declares.
-- System parameters: a row for the org wins over the row for org 0.
CREATE TABLE IF NOT EXISTS t_ai_sysparam (forgid BIGINT NOT NULL, fkey VARCHAR(100) NOT NULL, fvalue VARCHAR(1000));
-- Use organisations of voucher templates: one row per template (fdataid) and organisation using it.
CREATE TABLE IF NOT EXISTS t_ai_vchtemplate_U (fdataid BIGINT NOT NULL, fuseorgid BIGINT NOT NULL);
