/*
 * The context of one voucher-building run: its logger.
 */
package kd.fi.ai.builder;

import kd.fi.ai.mservice.builder.logger.BuildVchLogger;

public interface IBuildVchContext {

    void setLogger(BuildVchLogger logger);

    BuildVchLogger getLogger();
}
