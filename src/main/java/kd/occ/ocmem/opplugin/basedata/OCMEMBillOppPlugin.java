/*
 * Base operation plugin for marketing-expense bills. It registers a validator that, on save and
 * submit, checks the required and non-repeatable fields a subclass supplies. Before the
 * transaction it dispatches save, submit, submitlist, audit and unaudit to overridable checks.
 * After the transaction it dispatches submit, audit, unaudit and closebill to hooks. The field
 * lists default to empty and every hook does nothing, so a subclass that overrides nothing
 * validates and changes nothing.
 */
package kd.occ.ocmem.opplugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.validator.BatchFastValidator;

/**
 * 营销费用单据操作插件基类：按操作分发校验与前后处理
 */
public abstract class OCMEMBillOppPlugin extends AbstractOperationServicePlugIn {

    /**
     * 保存、提交时校验必填字段与不可重复字段
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The anonymous subclass passes itself to checkFields, so errors are recorded on this
        // validator against the failing entity.
        e.addValidator(new BatchFastValidator() {
            @Override
            public void save(ExtendedDataEntity[] dataEntities) {
                checkFields(this, dataEntities);
            }

            @Override
            public void submit(ExtendedDataEntity[] dataEntities) {
                checkFields(this, dataEntities);
            }
        });
    }

    private void checkFields(BatchFastValidator validator, ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // Each entry is read as {field key, display name}. A null, empty or whitespace-only
            // value adds one fatal error per field; for example, billno " " yields the "不能为空"
            // message with that field's display name.
            for (String[] field : getRequiredFieldList(bill)) {
                if (isEmpty(bill.get(field[0]))) {
                    validator.addFatalErrorMessage(data, String.format(ResManager.loadKDString("%1$s不能为空。", "OCMEMBillOppPlugin_0", "occ-ocmem-opplugin", new Object[0]), field[1]));
                }
            }
            // Uniqueness is checked only against stored bills of the same entity type. An empty
            // value is not checked, so many bills may leave the field blank. Two bills in one
            // batch with the same new value are not compared with each other.
            for (String[] field : getCanNotRepeatFieldList()) {
                Object value = bill.get(field[0]);
                if (isEmpty(value)) {
                    continue;
                }
                QFilter filter = new QFilter(field[0], "=", value);
                // Excluding the bill's own id lets a stored bill be saved again without matching
                // itself. When no primary key is set, any stored bill with the value counts as a
                // duplicate.
                if (bill.getPkValue() != null) {
                    filter.and("id", "!=", bill.getPkValue());
                }
                if (QueryServiceHelper.exists(bill.getDataEntityType().getName(), filter.toArray())) {
                    validator.addFatalErrorMessage(data, String.format(ResManager.loadKDString("%1$s“%2$s”已存在。", "OCMEMBillOppPlugin_1", "occ-ocmem-opplugin", new Object[0]), field[1], value));
                }
            }
        }
    }

    /**
     * Trims the value's text, so whitespace-only strings and values whose toString is blank both
     * count as empty.
     */
    private static boolean isEmpty(Object value) {
        return value == null || StringUtils.isEmpty(value.toString().trim());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        switch (e.getOperationKey()) {
            case "save":
                // Save calls checkSave once per bill. Submit and audit instead go through
                // overridable batch hooks that, by default, call checkSubmit and checkAudit on
                // each bill.
                for (DynamicObject bill : e.getDataEntities()) {
                    checkSave(bill);
                }
                break;
            case "submit":
                submitBefore(e);
                break;
            case "submitlist":
                for (DynamicObject bill : e.getDataEntities()) {
                    // List submit reloads each bill by primary key and entity name with only the
                    // fields the subclass names. checkSubmit therefore sees the stored values of
                    // those fields rather than the entity the list operation carried.
                    checkSubmit(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName(), getSubmitListSelector(bill).toString()));
                }
                break;
            case "audit":
                auditBefore(e);
                break;
            case "unaudit":
                unauditBefore(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only these four keys have after-transaction hooks. Save and submitlist have none in this
        // class.
        switch (e.getOperationKey()) {
            case "submit":
                submitAfter(e);
                break;
            case "audit":
                auditAfter(e);
                break;
            case "unaudit":
                unauditAfter(e);
                break;
            case "closebill":
                closebillAfter(e);
                break;
            default:
                break;
        }
    }

    /** 必填字段：{字段标识, 字段名称} */
    protected List<String[]> getRequiredFieldList(DynamicObject dataInfo) {
        // The bill is passed in so an override can make the required list depend on the bill's
        // contents.
        return new ArrayList<>();
    }

    /** 不可重复字段：{字段标识, 字段名称} */
    protected List<String[]> getCanNotRepeatFieldList() {
        return new ArrayList<>();
    }

    /** 列表提交时重新加载单据的字段 */
    protected StringBuilder getSubmitListSelector(DynamicObject info) {
        // The builder's text becomes the field list of the reload, so overrides append names in
        // the comma-separated form that platform load calls use. The default empty text is passed
        // as it is.
        return new StringBuilder();
    }

    protected void checkSave(DynamicObject dynamicObject) {
    }

    protected void checkSubmit(DynamicObject dynamicObject) {
    }

    protected void checkAudit(DynamicObject dynamicObject) {
    }

    /**
     * Overriding this replaces the per-bill checkSubmit loop, so an override that still wants
     * those checks must call super.
     */
    protected void submitBefore(BeforeOperationArgs args) {
        for (DynamicObject bill : args.getDataEntities()) {
            checkSubmit(bill);
        }
    }

    /**
     * As with submit, an override must call super to keep the per-bill checkAudit calls.
     */
    protected void auditBefore(BeforeOperationArgs args) {
        for (DynamicObject bill : args.getDataEntities()) {
            checkAudit(bill);
        }
    }

    protected void unauditBefore(BeforeOperationArgs args) {
    }

    protected void submitAfter(EndOperationTransactionArgs e) {
    }

    protected void auditAfter(EndOperationTransactionArgs e) {
    }

    protected void unauditAfter(EndOperationTransactionArgs e) {
    }

    protected void closebillAfter(EndOperationTransactionArgs e) {
    }
}
