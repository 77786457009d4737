/*
 * Checks and cascades the deletion of a business-finance data mapping. Before deletion runs, the
 * platform's base data delete validators are swapped for FahSystemDeleteValidator and for a check
 * that refuses any mapping whose id appears in a voucher template's XML. The id and issystem
 * fields are loaded in advance so those validators can read them. After the delete transaction
 * ends, the mapped values and organisation links that point at the deleted mappings are removed by
 * id.
 */
package kd.fi.v2.fah.validate;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.event.opplugin.validator.FahSystemDeleteValidator;

public class FahValMapDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        // Every BaseDataDeleteValidator the platform added is removed, so the default base data
        // delete checks do not run for this operation.
        validators.removeIf(validator -> validator instanceof BaseDataDeleteValidator);
        e.getValidators().add(new FahSystemDeleteValidator());
        e.getValidators().add(new FahValMapDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys, the validators' reads of id and issystem would find no loaded value.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("issystem");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Set<Long> deleteIdSet = new HashSet<>(4);
        // Each primary key is cast to Long, so this code relies on the mapping's key being a Long.
        for (DynamicObject deleteDate : e.getDataEntities()) {
            deleteIdSet.add((Long) deleteDate.getPkValue());
        }
        // 业务系统映射值
        DeleteServiceHelper.delete("fah_flex_mapval", new QFilter[]{new QFilter("maptypeid", "in", deleteIdSet)});
        // 映射类型组织关系清理
        DeleteServiceHelper.delete("fah_valmap_type_org", new QFilter[]{new QFilter("maptype", "in", deleteIdSet)});
    }

    public static class FahValMapDeleteValidator extends AbstractValidator {


        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                List<String> message = new LinkedList<>();
                // The try-with-resources block closes the DataSet even if reading a row throws.
                try (DataSet dataSet = this.getVchtemplateQuote((Long) entity.getValue("id"))) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // Every matching template number is collected so that one message names
                        // them all, joined with commas, for example "T01,T02".
                        message.add(row.getString("fnumber"));
                    }
                }

                if (!message.isEmpty()) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("该业财数据映射被凭证模板“%1$s”引用，不允许删除。", "FahValMapDeleteOp_1", "fi-ai-opplugin"), String.join(",",message)));
                }
            }
        }

        private DataSet getVchtemplateQuote(Long id) {
            SqlBuilder sql = new SqlBuilder();
            // This is a substring match over the stored XML text. For id 123 the pattern is
            // "%123%", so any template whose XML contains those digits anywhere is reported.
            sql.append("select fnumber from t_ai_vchtemplate where fxml like ?", "%" + id + "%");
            // The query runs on the FAHCommonConstant.AI route and uses this class's name as the
            // data set key.
            return DB.queryDataSet(FahValMapDeleteValidator.class.getName(), FAHCommonConstant.AI, sql);
        }

    }



}
