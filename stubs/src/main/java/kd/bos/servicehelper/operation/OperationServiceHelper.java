// Stand-in for the platform's operation run: calls the plug-ins of an operation in the platform's order.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.InMemoryStore;

public class OperationServiceHelper {

    /** Returns the validators' messages, which stop the operation; empty when it ran. */
    public static List<String> executeOperate(String operationKey, DynamicObject[] bills, AbstractOperationServicePlugIn... plugIns) {
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(validators);
        }
        ExtendedDataEntity[] dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : validators.getValidators()) {
            messages.addAll(validator.execute(operationKey, dataEntities));
        }
        if (!messages.isEmpty()) {
            return messages;
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, bills));
        }
        if ("delete".equals(operationKey)) {
            Arrays.stream(bills).forEach(InMemoryStore::remove);
        } else {
            SaveServiceHelper.save(bills);
        }
        // Unlike the platform, this stub calls no beginOperationTransaction and opens no
        // transaction, so a plug-in that throws from here on leaves the saved or deleted records
        // as they are, with no rollback.
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills));
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills));
        }
        return messages;
    }
}
