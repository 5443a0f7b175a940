/*
 * Base operation plugin for base data. Before the transaction it sends save to a single hook and
 * runs an enable/disable check on each record. At transaction end it dispatches save, submit,
 * submitlist and delete to matching after-hooks. Every hook is empty here, so subclasses override
 * only the ones they need, and any other operation key passes through untouched.
 */
package kd.occ.ocbase.opplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;

/**
 * 基础资料操作插件基类：按操作分发前后处理
 */
public abstract class OCMEMBDOppPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        if ("save".equals(key)) {
            saveBefore(e);
        } else if ("enable".equals(key) || "disable".equals(key)) {
            for (DynamicObject bill : e.getDataEntities()) {
                // Both keys share this hook. The flag is true for enable and false for disable.
                checkBeforeEnableOrDisable(bill, "enable".equals(key));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        switch (e.getOperationKey()) {
            case "save":
                // saveAfter may throw checked exceptions. A KDBizException is rethrown unchanged
                // so its message survives. Anything else is wrapped in a new KDBizException that
                // carries only its message, so the caller always sees a business exception.
                try {
                    saveAfter(e);
                } catch (KDBizException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new KDBizException(ex.getMessage());
                }
                break;
            case "submit":
                submitAfter(e);
                break;
            case "submitlist":
                submitlistAfter(e);
                break;
            case "delete":
                deleteAfter(e);
                break;
            default:
                break;
        }
    }

    protected void saveBefore(BeforeOperationArgs args) {
    }

    protected void saveAfter(EndOperationTransactionArgs args) throws Exception {
    }

    protected void submitAfter(EndOperationTransactionArgs args) {
    }

    protected void submitlistAfter(EndOperationTransactionArgs args) {
    }

    protected void deleteAfter(EndOperationTransactionArgs args) {
    }

    protected void checkBeforeEnableOrDisable(DynamicObject object, boolean isEnable) {
    }
}
