/*
 * The log of one voucher-building run: each line is prefixed with the run's label.
 */
package kd.fi.ai.mservice.builder.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BuildVchLogger {

    private static final Log logger = LogFactory.getLog(BuildVchLogger.class);

    private final String label;

    public BuildVchLogger(String label) {
        this.label = label;
    }

    public void info(String msg) {
        logger.info("[" + label + "] " + msg);
    }
}
