// Stand-in for the platform's validator base: runs on the bills of an operation and collects fatal errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    /** Runs this validator on the bills of the operation and returns its messages. */
    public List<String> execute(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        validate();
        return errors;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }
}
