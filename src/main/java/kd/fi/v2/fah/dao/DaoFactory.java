/*
 * Hands out the FAH data-access objects by their interface. Each DAO is one shared, stateless
 * instance made when this class loads, so plug-ins and validators may fetch them in field
 * initialisers without any database work.
 */
package kd.fi.v2.fah.dao;

import java.util.HashMap;
import java.util.Map;

import kd.fi.v2.fah.dao.event.FahBizDimComDao;
import kd.fi.v2.fah.dao.event.FahBizDimComDaoImpl;

public class DaoFactory {

    // 接口 -> 实现（单例）
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>(4);

    static {
        INSTANCES.put(FahBizDimComDao.class, new FahBizDimComDaoImpl());
    }

    private DaoFactory() {
    }

    public static <T> T getInstance(Class<T> daoType) {
        Object dao = INSTANCES.get(daoType);
        if (dao == null) {
            throw new IllegalArgumentException("No DAO registered for " + daoType.getName());
        }
        return daoType.cast(dao);
    }
}
