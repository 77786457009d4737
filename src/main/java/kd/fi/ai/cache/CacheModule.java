/*
 * The modules whose entries the local cache groups its keys by.
 */
package kd.fi.ai.cache;

public enum CacheModule {
    // 凭证模板向导：模板列表等
    aiBuildVchWizard
}
