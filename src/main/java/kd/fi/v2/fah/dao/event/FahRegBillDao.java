/*
 * Data access for the access registrations (接入注册, fah_regbill) of source bills.
 */
package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dto.FahRegBillDTO;

public class FahRegBillDao {

    /**
     * 按来源单据编码查询接入注册（启用与否都返回）；为空表示未注册
     */
    public static List<FahRegBillDTO> batchQueryRegBillByBillType(List<String> billTypeNumbers) {
        List<FahRegBillDTO> result = new ArrayList<>();
        if (billTypeNumbers == null || billTypeNumbers.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("fah_regbill",
                "id,srcbilltype.number srcbillnumber,enable,issystem",
                new QFilter[] {new QFilter("srcbilltype.number", "in", billTypeNumbers)})) {
            FahRegBillDTO dto = new FahRegBillDTO();
            dto.setId(row.getLong("id"));
            dto.setSrcBillType(row.getString("srcbillnumber"));
            dto.setEnable(row.getString("enable"));
            dto.setSystem(row.getBoolean("issystem"));
            result.add(dto);
        }
        return result;
    }
}
